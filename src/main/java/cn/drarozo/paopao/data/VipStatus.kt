/*
 * Holds a user's serializable VIP tier, expiry times, card count and prices, with defaults
 * describing a non-member.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

/**
 * VIP / SVIP 状态。
 *
 * level = "NONE" | "VIP" | "SVIP" 三态。
 */
@Serializable
data class VipStatus(
    val level: String = "NONE",
    val startAt: String? = null,
    val endAt: String? = null,
    val vipEndAt: String? = null,
    val svipEndAt: String? = null,
    val cards: Int = 0,
    val vipPriceFen: Int? = null,
    val svipPriceFen: Int? = null,
) {
    /**
     * SVIP also counts as VIP; any other level string gives false.
     */
    val isVip: Boolean get() = level == "VIP" || level == "SVIP"
    val isSvip: Boolean get() = level == "SVIP"
}
