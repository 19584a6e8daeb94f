/*
 * Serializable holder for an optional exam date string, null when absent.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class ExamCalendarDto(
    val examDate: String? = null,
)
