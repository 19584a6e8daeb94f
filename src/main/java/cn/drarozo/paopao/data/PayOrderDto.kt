/*
 * Serializable payment order record; every property has a default, so JSON missing any key still
 * decodes.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

/**
 * When absent from JSON, the nullable payment payloads stay null, status is PENDING and reused is
 * false.
 */
@Serializable
data class PayOrderDto(
    val orderId: String = "",
    val outTradeNo: String = "",
    val amountCents: Int = 0,
    val codeUrl: String? = null,
    val payUrl: String? = null,
    val orderStr: String? = null,
    /** 微信 App 直接调起参数包。 */
    val wxApp: WechatAppParamsDto? = null,
    val status: String = "PENDING",
    val expiresAt: String? = null,
    val reused: Boolean = false,
)
