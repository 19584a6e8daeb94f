/*
 * Serializable question and paper counts for a subject; absent fields decode as zero.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class SubjectCountDto(
    val questions: Int = 0,
    val papers: Int = 0,
)
