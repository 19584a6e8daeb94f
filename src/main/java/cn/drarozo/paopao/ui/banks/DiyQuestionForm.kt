/*
 * Holds the editable fields of one custom question; the defaults describe a blank single-choice
 * question with answer A.
 */
package cn.drarozo.paopao.ui.banks

data class DiyQuestionForm(
    val kind: DiyQuestionKind = DiyQuestionKind.SINGLE,
    val stem: String = "",
    val optA: String = "",
    val optB: String = "",
    val optC: String = "",
    val optD: String = "",
    val singleAnswer: String = "A",
    val multiAnswers: Set<String> = emptySet(),
    val judgeTrue: Boolean = true,
    val fillAnswer: String = "",
    val analysis: String = ""
)
