/*
 * Describes one paper and the user's standing on it (lock, attempt, last score, resumable
 * progress) as a kotlinx.serialization record.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

/**
 * Only id and name are required; absent fields decode to their defaults, so type becomes MOCK and
 * counts stay null.
 */
@Serializable
data class PaperDto(
    val id: String,
    val name: String,
    val type: String = "MOCK",
    val durationMinutes: Int? = null,
    val questionCount: Int? = null,
    val sortOrder: Int = 0,
    val locked: Boolean = false,
    val attempted: Boolean = false,
    val lastScore: Int? = null,
    /** 下一题下标（0-based，续接用） */
    val practiceIndex: Int? = null,
    /** 进度快照 resume 可用 */
    val examInProgress: Boolean = false,
    /** 进度中已答题数 */
    val answeredCount: Int? = null,
    /** 用户点掉重刷已清空的练习进度；前端不能用已有做题记录兜底恢复 */
    val practiceRestarted: Boolean = false,
)
