/*
 * Carries one paper's detail, decoded by kotlinx.serialization with defaults for absent fields.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

/**
 * Only id must be present; absent type becomes MOCK, absent lists become empty.
 */
@Serializable
data class PaperDetailDto(
    val id: String,
    val name: String? = null,
    val type: String = "MOCK",
    val durationMinutes: Int? = null,
    val paperQuestions: List<PaperQuestionLink> = emptyList(),
    val questions: List<QuestionDto> = emptyList(),
)
