/*
 * Shows an animated loading indicator: three bubbles that bob upward in a staggered wave, above a
 * muted caption. LoadingBox centres PaopaoBubbles and the caption in a column. In PaopaoBubbles,
 * each bubble runs its own infinite 0..1 progress value. That value is mapped to a lift factor,
 * which drives both the upward offset and the opacity.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.drarozo.paopao.ui.theme.TextMuted

private val BubbleBlue = Color(0xFF4A7DFF)

@Composable
fun PaopaoBubbles(
    modifier: Modifier = Modifier,
    bubbleSize: Dp = 12.dp,
    gap: Dp = 6.dp,
    color: Color = BubbleBlue,
) {
    val density = LocalDensity.current
    // Peak rise is 80% of the bubble diameter, converted to pixels because graphicsLayer
    // translation uses pixels; with the default 12.dp that is 9.6.dp.
    val travelPx = with(density) { (bubbleSize * 0.8f).toPx() }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each bubble starts 160 ms after the previous one (0, 160, 320 ms), so the peaks ripple
        // across within the 1200 ms cycle.
        repeat(3) { i ->
            val transition = rememberInfiniteTransition(label = "pl-bubble-$i")
            val t by transition.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(1200, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart,
                    initialStartOffset = StartOffset(i * 160),
                ),
                label = "pl-t-$i",
            )
            // Rise over the first 40% of the cycle, fall back by 80%, then rest.
            val lift = when {
                t < 0.4f -> t / 0.4f
                // For example t = 0.2 gives lift 0.5, t = 0.4 the peak of 1, and t = 0.6 back to
                // 0.5.
                t < 0.8f -> 1f - (t - 0.4f) / 0.4f
                else -> 0f
            }
            Box(
                modifier = Modifier
                    .size(bubbleSize)
                    .graphicsLayer {
                        // Negative because screen Y grows downward; opacity follows lift from 0.5
                        // at rest to 1 at the top.
                        translationY = -travelPx * lift
                        alpha = 0.5f + 0.5f * lift
                    }
                    .clip(CircleShape)
                    .background(color),
            )
        }
    }
}

@Composable
fun LoadingBox(modifier: Modifier = Modifier.fillMaxSize(), text: String = "加载中…") {
    // The test tag is appended to whatever modifier the caller passes, so tests can find it either
    // way.
    Column(
        modifier = modifier.testTag("common_loading"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PaopaoBubbles()
        Text(text = text, modifier = Modifier.padding(top = 12.dp), color = TextMuted, fontSize = 14.sp)
    }
}
