/*
 * Models a backend subject record decoded with kotlinx.serialization, where the JSON key "_count"
 * maps to count and absent fields default to null or empty lists. Computed getters apply fallbacks
 * for display.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 后端科目实体。*/
@Serializable
data class SubjectDto(
    val id: String,
    val name: String,
    val description: String? = null,
    val coverUrl: String? = null,
    val questionCount: Int? = null,
    val heat: Int? = null,
    val industry: String? = null,
    val examDate: String? = null,
    val tags: List<String> = emptyList(),
    val contentBankId: String? = null,
    @SerialName("_count") val count: SubjectCountDto? = null,
    val daysUntilExam: Int? = null,
    val examDateNote: String? = null,
    val detailIntro: String? = null,
    val highlights: List<String> = emptyList(),
    val detailImages: List<String> = emptyList(),
    val applicableNote: String? = null,
    val heroImageUrl: String? = null,
    val listImageUrl: String? = null,
    val examId: String? = null,
    val examName: String? = null,
    val bookCoverUrl: String? = null,
) {
    /**
     * Prefers questionCount, then count.questions, else 0; e.g. null questionCount with
     * count.questions 12 gives 12.
     */
    val resolvedQuestionCount: Int get() = questionCount ?: count?.questions ?: 0
    /**
     * A missing heat reads as 0.
     */
    val resolvedHeat: Int get() = heat ?: 0

    /** 详情页大图优先级：册封面 > 列表竖图 > 通用 coverUrl */
    val heroBackdropUrl: String?
        get() = bookCoverUrl ?: listImageUrl ?: coverUrl

    /**
     * True when any tag contains "体验" or "免费"; an empty tag list gives false.
     */
    val isFreeExperience: Boolean
        get() = tags.any { it.trim().contains("体验") || it.trim().contains("免费") }
}
