/*
 * Serializable check-in entry; missing fields take defaults, with source becoming DAILY.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckinDay(
    val day: String = "",
    val source: String = "DAILY"
)
