/*
 * Serializable report headline figures; each field has a default, so missing JSON keys decode as
 * zero or null.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class ReportHeadlineDto(
    val streakDays: Int = 0,
    val totalQuestions: Int = 0,
    val totalSeconds: Int = 0,
    val accuracy: Double = 0.0,
    val accuracyDelta: Double? = null,
)
