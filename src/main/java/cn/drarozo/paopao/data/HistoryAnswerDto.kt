/*
 * Holds one question's result and an optional user answer.
 */
package cn.drarozo.paopao.data

data class HistoryAnswerDto(
    val questionId: String,
    val correct: Boolean,
    val userAnswer: String? = null,
)
