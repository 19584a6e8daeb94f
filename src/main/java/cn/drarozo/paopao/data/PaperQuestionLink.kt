/*
 * Serializable link giving a question its optional order within a paper; both fields may be null.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class PaperQuestionLink(
    val order: Int? = null,
    val question: QuestionDto? = null
)
