/*
 * Holds one month's check-in state: per-day entries, today's status, progress toward a goal, and
 * streak totals.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that lacks any key; goal
 * falls back to 20.
 */
@Serializable
data class CheckinMonth(
    val month: String = "",
    val days: List<CheckinDay> = emptyList(),
    val today: String = "",
    val checkedToday: Boolean = false,
    val canCheckin: Boolean = false,
    val todayDone: Int = 0,
    val goal: Int = 20,
    val streak: Int = 0,
    val totalCheckins: Int = 0,
)
