/*
 * Draws a small pill-shaped news tag. newsTagStyle picks the label and the colors separately: the
 * label comes from the reason, then the category, then a fixed default, while the colors depend
 * only on the category.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun NewsTypeTag(
    category: String?,
    reason: String?,
    modifier: Modifier = Modifier
) {
    val style = newsTagStyle(category, reason)
    Text(
        text = style.label,
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 12.sp,
        color = style.fg,
        modifier = modifier
            .background(style.bg, RoundedCornerShape(999.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp)
    )
}

private fun newsTagStyle(category: String?, reason: String?): NewsTagStyle {
    // Trimming and uppercasing with Locale.ROOT let " order " match "ORDER" and keep the match the
    // same whatever the device locale is.
    val normalizedReason = reason?.trim()?.uppercase(Locale.ROOT)
    // The reason wins over the category. For example, reason "promo" with category "NOTICE" shows
    // the PROMO label in NOTICE blue.
    val label = reasonLabel(normalizedReason)
        ?: categoryLabel(category)
        ?: "动态"
    val normalizedCategory = category?.trim()?.uppercase(Locale.ROOT)
    // An unknown, null or blank category gets the gray style, even when a known reason supplied
    // the label.
    return when (normalizedCategory) {
        "NOTICE" -> NewsTagStyle(label = label, fg = Color(0xFF2F6FE0), bg = Color(0xFFE8F0FF))
        "ACTIVITY" -> NewsTagStyle(label = label, fg = Color(0xFFE67E22), bg = Color(0xFFFFF2E6))
        "CONTENT" -> NewsTagStyle(label = label, fg = Color(0xFF1FAE91), bg = Color(0xFFE6F7F2))
        else -> NewsTagStyle(label = label, fg = Color(0xFF7A8190), bg = Color(0xFFF0F2F5))
    }
}

private fun reasonLabel(reason: String?): String? = when (reason) {
    "SYSTEM" -> "系统通知"
    "MATERIAL" -> "备考资料"
    "ACCESS_DECISION" -> "开通结果"
    "ORDER" -> "订单/支付"
    "EXAM_UPDATE" -> "题库更新"
    "SECURITY" -> "账号安全"
    "NEW_SUBJECT" -> "新科目"
    "NEWS" -> "科目资讯"
    "PROMO" -> "限时优惠"
    "FEEDBACK_REPLY" -> "反馈回复"
    "REPORT_RESULT" -> "纠错结果"
    "IMPORT_TASK" -> "导入结果"
    else -> null
}

/**
 * A non-blank category that is not one of the three known ones is shown as given, untrimmed and in
 * its original case. A null or blank category returns null, so the fixed default is used.
 */
private fun categoryLabel(category: String?): String? = when (category?.trim()?.uppercase(Locale.ROOT)) {
    "NOTICE" -> "通知"
    "ACTIVITY" -> "活动"
    "CONTENT" -> "内容更新"
    else -> category?.takeIf { it.isNotBlank() }
}
