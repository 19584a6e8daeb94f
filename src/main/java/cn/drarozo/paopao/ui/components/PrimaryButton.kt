/*
 * Draws a brand-blue filled Compose button whose corners, side padding and text size all follow
 * the compact flag, while an explicit height overrides only the height. While loading, the button
 * is disabled but keeps its solid look and shows a white spinner with optional text in place of
 * its normal content. Otherwise it lays out an optional icon, an optional price and the label in a
 * row. Either fullWidth or fillWidth stretches it to the full available width.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.drarozo.paopao.ui.theme.BrandBlue

/**
 * 主营销按钮 — 默认 BrandBlue 实底白字。
 *
 * 基于 Material 3 [androidx.compose.material3.Button]，统一视觉与尺寸（56.dp 通常态 / 32.dp compact）。
 * 调用点只需传入文案与点击回调。
 *
 * 高级用法：
 * - [height] 显式指定按钮高度，**覆盖** compact / 56.dp 默认值。
 * - [leadingIcon] / [priceText] 可同时使用：先 icon、再 priceText、再 text。
 * - [loadingText] 显式给 loading 态时的文案。
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    compact: Boolean = false,
    fullWidth: Boolean = false,
    /** 显式高度，传入后覆盖 compact / 默认 56.dp。 */
    height: Dp? = null,
    /** 主文案左侧插入的 Icon。 */
    leadingIcon: ImageVector? = null,
    /** "¥19.9" 类价格文案；插入在 leadingIcon 与 text 之间。 */
    priceText: String? = null,
    /** 显式 loading 文案。null/空时仅显示 spinner。 */
    loadingText: String? = null,
    /** 同 [fullWidth]（部分调用方的写法）。 */
    fillWidth: Boolean = false,
) {
    // height takes precedence over compact. Shape, padding and font size still follow compact,
    // so compact with height = 56.dp gives a tall button with 8.dp corners and 13.sp text.
    val buttonHeight = height ?: if (compact) 32.dp else 56.dp
    val shape = RoundedCornerShape(if (compact) 8.dp else 12.dp)
    val padH = if (compact) 12.dp else 20.dp
    val fontSize = if (compact) 13.sp else 16.sp

    // The caller's modifier comes first, so the width and height set here are chained after
    // whatever the caller passed.
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = BrandBlue,
            contentColor = Color.White,
            // loading 时按钮虽禁用，仍保持实底白字
            disabledContainerColor = if (loading) BrandBlue else BrandBlue.copy(alpha = 0.18f),
            disabledContentColor = if (loading) Color.White else BrandBlue.copy(alpha = 0.72f),
        ),
        contentPadding = PaddingValues(horizontal = padH, vertical = 0.dp),
        modifier = modifier
            .then(if (fullWidth || fillWidth) Modifier.fillMaxWidth() else Modifier)
            .defaultMinSize(minWidth = 1.dp, minHeight = 1.dp)
            .height(buttonHeight),
    ) {
        // This branch replaces all normal content, so the icon, price and label are hidden for as
        // long as loading is true.
        if (loading) {
            // The spinner is 16.dp in compact mode and 22.dp otherwise. It is white to match the
            // content colour kept while loading.
            CircularProgressIndicator(
                modifier = Modifier.size(if (compact) 16.dp else 22.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            // isNullOrEmpty treats null and "" alike, showing the spinner alone. The 8.dp spacer
            // is added only when there is text to separate from it.
            if (!loadingText.isNullOrEmpty()) {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = loadingText,
                    color = Color.White,
                    fontSize = fontSize,
                )
            }
        } else {
            // spacedBy(4.dp) puts gaps only between items that are present, so a label with no
            // icon and no price gets no leading gap.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (leadingIcon != null) {
                    Icon(
                        imageVector = leadingIcon,
                        contentDescription = null,
                        modifier = Modifier.size(if (compact) 14.dp else 18.dp),
                    )
                }
                // Only null is checked here, unlike loadingText, so an empty priceText still adds
                // an empty Text and its 4.dp gap.
                if (priceText != null) {
                    // An explicit red colour is used, so the price stays red and bold even when
                    // the button is disabled.
                    Text(
                        text = priceText,
                        color = PriceRed,
                        fontSize = fontSize,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The label has no colour of its own and takes the button's content colour, so it
                // turns translucent blue when disabled.
                Text(text = text, fontSize = fontSize)
            }
        }
    }
}

/**
 * A fully opaque red used only for the price text.
 */
private val PriceRed = androidx.compose.ui.graphics.Color(0xFFFF4D4D)
