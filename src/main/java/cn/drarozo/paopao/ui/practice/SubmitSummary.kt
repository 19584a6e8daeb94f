/*
 * Holds a submitted round's counts together with its result items, split into correct, wrong and
 * open lists.
 */
package cn.drarozo.paopao.ui.practice

data class SubmitSummary(
    val score: Int,
    val total: Int,
    val correct: Int,
    val wrong: Int,
    val unanswered: Int,
    val correctItems: List<ResultItem>,
    val wrongItems: List<ResultItem>,
    val openItems: List<ResultItem>,
)
