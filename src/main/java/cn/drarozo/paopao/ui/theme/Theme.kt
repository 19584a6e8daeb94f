/*
 * Assembles the app's Material 3 theme from a single light color scheme filled with the brand
 * tokens, a rounded-corner shape scale and the shared Typography. One composable hands all three
 * to MaterialTheme. There is no dark scheme, so content wrapped in it always gets the light
 * colors.
 */
package cn.drarozo.paopao.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 全局主题：单一 light ColorScheme，品牌色 BrandBlue 主按钮，底页 PageBg。
 */
private val LightColors = lightColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE8F1FE),
    onPrimaryContainer = BrandBlueDark,
    secondary = TextMuted,
    onSecondary = Color.White,
    background = PageBg,                          // 全局底页
    onBackground = TextPrimary,
    surface = Color.White,
    onSurface = TextPrimary,
    surfaceVariant = PageBg,
    onSurfaceVariant = TextMuted,
    error = DangerRed,
    onError = Color.White,
    outline = CardBorder,                         // 卡片描边 token
)

/**
 * 全局圆角：8 / 12 / 16 / 16 / 24dp。
 */
val PaopaoShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/**
 * Wrap a screen's root content in this so that MaterialTheme colorScheme, shapes and typography
 * lookups inside it resolve to these values.
 */
@Composable
fun TikuAndroidTheme(content: @Composable () -> Unit) {
    // Medium and large shapes both use 16dp, so components styled with either one get the same
    // corners.
    MaterialTheme(
        colorScheme = LightColors,
        shapes = PaopaoShapes,
        typography = Typography,
        content = content,
    )
}
