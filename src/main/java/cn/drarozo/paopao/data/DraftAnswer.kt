/*
 * Draft answer state; each field defaults to empty or null.
 */
package cn.drarozo.paopao.data

data class DraftAnswer(
    val selected: Set<Int> = emptySet(),
    val judgeVal: Int? = null,
    val fill: String = "",
)
