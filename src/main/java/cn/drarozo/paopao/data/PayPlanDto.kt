/*
 * Describes one payment plan as a serializable record; every field has a default, so decoding
 * tolerates missing fields.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class PayPlanDto(
    val key: String = "YEAR",
    val name: String = "",
    val days: Int = 0,
    val priceCents: Int = 0,
    val recommended: Boolean = false,
)
