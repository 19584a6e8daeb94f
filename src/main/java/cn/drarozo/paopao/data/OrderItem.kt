/*
 * Holds one order record as an immutable value for kotlinx.serialization, with defaults filling
 * fields missing from input.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

/**
 * Money is stored as whole cents in amountCents; timestamps stay unparsed strings.
 */
@Serializable
data class OrderItem(
    val id: String = "",
    val orderId: String = "",
    val channel: String = "",
    val productType: String = "",
    val subjectId: String = "",
    val subjectName: String? = null,
    val planName: String? = null,
    val amountCents: Int = 0,
    val status: String = "",
    val createdAt: String? = null,
    val paidAt: String? = null
)
