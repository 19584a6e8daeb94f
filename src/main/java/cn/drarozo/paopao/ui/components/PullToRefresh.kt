/*
 * Wraps the Material 3 pull-to-refresh box with a custom indicator whose motion follows the pull.
 * One remembered state is shared by the box, which updates it during the drag, and by the
 * indicator, which reads its distance fraction each recomposition.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

@Composable
fun PaopaoPullToRefreshBox(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The indicator must get this same instance, or it would not track the box's drag.
    val state = rememberPullToRefreshState()

    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier,
        state = state,
        indicator = {
            PullLoadingIndicator(
                state = state,
                isRefreshing = isRefreshing,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        },
        content = content,
    )
}

@Composable
private fun PullLoadingIndicator(
    state: PullToRefreshState,
    isRefreshing: Boolean,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // Refreshing pins progress at 1; otherwise the fraction can pass 1 when overpulled, so it is
    // clamped.
    val progress = if (isRefreshing) 1f else state.distanceFraction.coerceIn(0f, 1f)
    val startOffsetPx = with(density) { (-30).dp.toPx() }
    // Progress 0.5 gives translationY -30 + 48 × 0.5 = -6 dp in pixels, alpha (0.5 - 0.25) / 0.75
    // ≈ 0.33 and scale 0.85.
    val endOffsetPx = with(density) { 18.dp.toPx() }

    // Slides the bubbles down, fades them in and grows them as the pull progresses
    val layerBlock =
        remember(startOffsetPx, endOffsetPx, progress) {
            { scope: GraphicsLayerScope ->
                scope.translationY = startOffsetPx + (endOffsetPx - startOffsetPx) * progress
                // Alpha stays 0 until progress passes 0.25, then reaches 1 at full pull.
                scope.alpha = ((progress - 0.25f) / 0.75f).coerceIn(0f, 1f)
                // Scale runs from 0.7 at rest to 1.0 at full progress.
                scope.scaleX = 0.7f + progress * 0.3f
                scope.scaleY = 0.7f + progress * 0.3f
            }
        }

    Box(
        modifier =
            modifier
                .graphicsLayer(block = layerBlock),
    ) {
        PaopaoBubbles(bubbleSize = 8.dp, gap = 5.dp)
    }
}
