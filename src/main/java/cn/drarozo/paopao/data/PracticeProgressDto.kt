/*
 * Saved practice position, countdown and per-question answers; every field is optional and
 * defaults to null.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class PracticeProgressDto(
    val lastQuestionId: String? = null,
    val lastIndex: Int? = null,
    val remainingSeconds: Int? = null,
    val answers: Map<String, ProgressAnswerDto>? = null
)
