/*
 * Serializable favorite entry; the question id and question may both be missing.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteRow(
    val questionId: String? = null,
    val question: QuestionDto? = null,
)
