/*
 * Turns raw order fields (status, payment channel, timestamp, amount in cents) into the Chinese
 * labels and colors shown for an order.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.ui.graphics.Color
import cn.drarozo.paopao.ui.theme.SuccessGreen
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.util.MessageDates

/**
 * Any status besides PAID, PENDING and REFUNDED falls to the closed label in the muted color.
 */
fun orderStatusUi(status: String): Pair<String, Color> = when (status) {
    "PAID" -> "已完成" to SuccessGreen
    "PENDING" -> "待支付" to Color(0xFFFF9800)
    "REFUNDED" -> "已退款" to TextMuted
    else -> "已关闭" to TextMuted
}

/**
 * Both Alipay codes share one label, as do both WeChat codes; unknown channels show their raw
 * code.
 */
fun orderChannelText(channel: String): String = when (channel) {
    "ALIPAY_APP", "ALIPAY_PAGE" -> "支付宝"
    "WECHAT_NATIVE", "WECHAT_APP" -> "微信"
    "MINIAPP" -> "小程序"
    "APPLE_IAP" -> "App 内购"
    else -> channel
}

fun orderTimeText(iso: String?): String? =
    MessageDates.formatDetailDateTime(iso)

/**
 * Whole yuan show without decimals (1900 cents as ¥19); other amounts keep the fen (1999 as ¥19.99).
 */
fun orderAmountText(cents: Int): String =
    if (cents % 100 == 0) "¥${cents / 100}" else "¥" + String.format(java.util.Locale.ROOT, "%.2f", cents / 100.0)
