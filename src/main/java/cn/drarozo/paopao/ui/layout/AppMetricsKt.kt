@file:JvmName("AppMetricsKt")

package cn.drarozo.paopao.ui.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration

/** 提供给组合树的尺寸令牌，默认为手机竖屏。 */
val LocalAppMetrics: ProvidableCompositionLocal<AppMetrics> = compositionLocalOf { AppMetrics() }

/**
 * 依据当前窗口宽度与高度计算尺寸令牌；
 * 屏幕尺寸变化后重算。
 */
@Composable
fun rememberAppMetrics(): AppMetrics {
    val config = LocalConfiguration.current
    val w = config.screenWidthDp
    val h = config.screenHeightDp
    // Keyed on width and height, so rotation or unfolding rebuilds the metrics; other
    // configuration changes reuse them.
    return remember(w, h) {
        AppMetrics(
            widthClass = when {
                // Examples: 599dp is Compact, 600dp is Medium, 840dp is Expanded.
                w < 600 -> WidthClass.Compact
                w < 840 -> WidthClass.Medium
                else -> WidthClass.Expanded
            },
            isLandscape = w > h,
        )
    }
}
