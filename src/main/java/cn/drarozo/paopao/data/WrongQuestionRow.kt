/*
 * Serializable record of one wrongly answered question: its id, miss count (default 1), last miss
 * time and nested question.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class WrongQuestionRow(
    val questionId: String? = null,
    val wrongCount: Int = 1,
    val lastWrongAt: String? = null,
    val question: QuestionDto? = null
)
