/*
 * Serializable per-date counts of totals, correct answers and seconds.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class HeatDayDto(
    val date: String,
    val total: Int = 0,
    val correct: Int = 0,
    val seconds: Int = 0,
)
