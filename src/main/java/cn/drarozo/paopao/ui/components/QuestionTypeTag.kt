/*
 * Draws small capsule labels for question types and selectable filter pills in Compose. A raw type
 * string goes through PracticeJudge.typeLabel, and the resulting label picks both a pale
 * background here and a text colour from questionTypeColor. Both lookups match the same label
 * strings, and any other label falls back to grey. FilterPill holds no state: the caller supplies
 * selected and updates it in onClick.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.drarozo.paopao.data.PracticeJudge
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.CardBorder
import cn.drarozo.paopao.ui.theme.SuccessGreen
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary

/** 题型颜色：判断=绿, 单选=蓝, 填空=橙, 多选=紫, 简答=青, 未知=灰 */
fun questionTypeColor(label: String): Color = when (label) {
    "判断" -> SuccessGreen
    "单选" -> BrandBlue
    "多选" -> Color(0xFF6A3AC7)
    "填空" -> Color(0xFFE67E22)
    "简答" -> Color(0xFF0891B2)
    else -> TextMuted
}

/** 题目类型标签：彩色背景 + 彩色文字 */
@Composable
fun QuestionTypeTag(type: String?, modifier: Modifier = Modifier) {
    // A null type is passed on as an empty string, so typeLabel never receives null.
    val label = PracticeJudge.typeLabel(type ?: "")
    // These tints pair with the text colours in questionTypeColor, so adding a type means editing
    // both when blocks.
    val bgColor = when (label) {
        "判断" -> Color(0xFFE6F7F2)
        "单选" -> Color(0xFFE8F0FF)
        "多选" -> Color(0xFFF3E8FF)
        "填空" -> Color(0xFFFFF2E6)
        "简答" -> Color(0xFFE0F7FA)
        else -> Color(0xFFF0F2F5)
    }
    val fgColor = questionTypeColor(label)
    // A 999.dp radius exceeds half the tag's height, so the corners clamp into a full capsule.
    // Background comes before padding, so the tint also covers the padded area.
    Text(
        text = label,
        modifier = modifier
            .background(bgColor, RoundedCornerShape(999.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = fgColor,
        fontSize = 10.sp,
        lineHeight = 12.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** 筛选胶囊按钮：选中蓝底白字，未选白底描边深色字 */
@Composable
fun FilterPill(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, large: Boolean = false) {
    // Clickable sits before padding, so the padded area is also tappable. The border is added only
    // when unselected. The large flag switches padding, font size and line height together.
    Text(
        text = text,
        modifier = modifier
            .background(if (selected) BrandBlue else Color.White, RoundedCornerShape(999.dp))
            .then(if (!selected) Modifier.border(1.dp, CardBorder, RoundedCornerShape(999.dp)) else Modifier)
            .clickable(onClick = onClick)
            .padding(horizontal = if (large) 16.dp else 12.dp, vertical = if (large) 8.dp else 4.dp),
        color = if (selected) Color.White else TextPrimary,
        fontSize = if (large) 15.sp else 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        textAlign = TextAlign.Center,
        lineHeight = if (large) 20.sp else 16.sp,
    )
}
