/*
 * Centers content horizontally under a width cap, which defaults to the current metrics'
 * contentMaxWidth. The outer box fills the width and aligns its child to the top center. The inner
 * box fills the width up to the cap and starts its content at the top left. ReadableColumn reuses
 * this with the readable cap and a full-size outer box.
 */
package cn.drarozo.paopao.ui.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * 把内容限制在舒适阅读 / 多列可读宽度内（居中）。
 * maxWidth 默认取自当前尺寸令牌；手机上不生效（内容撑满），平板 / 横屏居中。
 */
@Composable
fun ContentWidth(
    modifier: Modifier = Modifier,
    maxWidth: Dp = LocalAppMetrics.current.contentMaxWidth,
    content: @Composable () -> Unit,
) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        Box(
            modifier = if (maxWidth == Dp.Unspecified) {
                Modifier.fillMaxWidth()
            } else {
                // widthIn comes before fillMaxWidth so the fill is clamped. For example, in a
                // 1000dp window with an 880dp cap the box is 880dp wide and the outer box centers
                // it.
                Modifier.widthIn(max = maxWidth).fillMaxWidth()
            },
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

/** 文本阅读列：填满高度，水平限制为舒适阅读宽度（居中）。 */
@Composable
fun ReadableColumn(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Only the outer box fills the height; the inner box still sizes its height to the content.
    ContentWidth(
        modifier = modifier.fillMaxSize(),
        maxWidth = LocalAppMetrics.current.readableMaxWidth,
        content = content,
    )
}
