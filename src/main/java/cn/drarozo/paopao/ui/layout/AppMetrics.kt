/*
 * Turns a width class and an orientation flag into layout tokens: paddings, spacings, content
 * width caps, icon and cover sizes, and grid column counts. Every token is a getter computed from
 * the two constructor fields, so a copy with different fields always yields matching tokens.
 * rememberAppMetrics builds an instance from the configuration's screen size in dp.
 * LocalAppMetrics falls back to a compact portrait instance when no value is provided.
 */
package cn.drarozo.paopao.ui.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 自适应尺寸令牌。
 * 手机 / 折叠屏 / 平板 / 横屏共用一套规则，按宽度档位与方向变化。
 */
data class AppMetrics(
    val widthClass: WidthClass = WidthClass.Compact,
    val isLandscape: Boolean = false,
) {
    /**
     * Medium and Expanded both count as wide, so most spacing and size tokens switch to their
     * larger values together.
     */
    val isWide: Boolean get() = widthClass != WidthClass.Compact

    /** 宽屏是否使用 NavigationRail 替代底部栏 */
    val useNavRail: Boolean get() = widthClass == WidthClass.Expanded

    // ---- spacing ----
    val pagePadding: Dp get() = if (isWide) 28.dp else 16.dp
    val pageBottom: Dp get() = if (isWide) 36.dp else 24.dp
    val sectionSpacing: Dp get() = if (isWide) 20.dp else 12.dp
    val cardPadding: Dp get() = if (isWide) 20.dp else 16.dp
    val itemSpacing: Dp get() = if (isWide) 16.dp else 12.dp
    val gridSpacing: Dp get() = if (isWide) 16.dp else 8.dp

    // ---- content widths ----
    /** 多列内容的最大宽度；手机不限制 */
    val contentMaxWidth: Dp get() = when (widthClass) {
        WidthClass.Compact -> Dp.Unspecified
        WidthClass.Medium -> 720.dp
        WidthClass.Expanded -> 880.dp
    }

    /** 文本阅读列最大宽度：手机不限制，宽屏避免单行过长 */
    val readableMaxWidth: Dp get() = if (isWide) 720.dp else Dp.Unspecified

    /** 表单的最大宽度 */
    val formMaxWidth: Dp get() = 420.dp

    // ---- grids ----
    /** 模块入口图标尺寸 */
    val moduleIcon: Dp get() = if (isWide) 56.dp else 48.dp

    /**
     * Only Expanded raises the column count: 6 in landscape and 5 in portrait. Medium and Compact
     * both get 4.
     */
    val moduleColumns: Int get() = when {
        widthClass == WidthClass.Expanded && isLandscape -> 6
        widthClass == WidthClass.Expanded -> 5
        widthClass == WidthClass.Medium -> 4
        else -> 4
    }

    /**
     * Two columns only when the class is not Compact and the screen is landscape. A Compact
     * landscape screen stays at 1.
     */
    val libraryColumns: Int get() = when (widthClass) {
        WidthClass.Compact -> 1
        WidthClass.Medium -> if (isLandscape) 2 else 1
        WidthClass.Expanded -> if (isLandscape) 2 else 1
    }

    val coverWidth: Dp get() = if (isWide) 58.dp else 52.dp
    val coverHeight: Dp get() = if (isWide) 76.dp else 64.dp

    /**
     * Requires both wide and landscape, so a wide portrait screen keeps 2 columns.
     */
    val studyStatColumns: Int get() = if (isWide && isLandscape) 4 else 2
}

/** 提供给组合树的尺寸令牌，默认为手机竖屏。 */
val LocalAppMetrics: ProvidableCompositionLocal<AppMetrics> = compositionLocalOf { AppMetrics() }

/**
 * 依据当前窗口宽度与高度计算尺寸令牌；
 * 屏幕尺寸变化后重算。
 */
@Composable
fun rememberAppMetrics(): AppMetrics {
    val config = LocalConfiguration.current
    // Width and height are in dp. For example, 700 by 400 gives Medium and landscape.
    val w = config.screenWidthDp
    val h = config.screenHeightDp
    // Keyed on both dimensions, so a rotation or resize builds new metrics, while an unchanged
    // size reuses the cached instance.
    return remember(w, h) {
        // isLandscape uses a strict comparison, so a square screen counts as portrait.
        AppMetrics(
            widthClass = when {
                // Boundaries are exclusive upward: 599 is Compact, 600 to 839 is Medium, and 840
                // or more is Expanded.
                w < 600 -> WidthClass.Compact
                w < 840 -> WidthClass.Medium
                else -> WidthClass.Expanded
            },
            isLandscape = w > h,
        )
    }
}
