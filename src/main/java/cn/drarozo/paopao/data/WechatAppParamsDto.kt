package cn.drarozo.paopao.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 微信 App 支付调起参数（服务端已签名），原样填入 PayReq。
 */
@Serializable
data class WechatAppParamsDto(
    val appId: String = "",
    val partnerId: String = "",
    val prepayId: String = "",
    @SerialName("package") val packageValue: String = "",
    val nonceStr: String = "",
    val timeStamp: String = "",
    val sign: String = "",
)
