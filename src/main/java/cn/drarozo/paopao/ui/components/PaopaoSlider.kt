/*
 * Draws a horizontal slider on a Canvas and turns taps and horizontal drags into new values passed
 * to onValueChange. The composable maps value into a 0..1 fraction to place the blue fill and the
 * thumb, and valueAt does the reverse, mapping a touch x back into valueRange. Both mappings inset
 * the track by one thumb radius at each end, so the thumb stays inside the width. The measured
 * width lives in state set by onSizeChanged and is read by the gesture handlers.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.unit.dp
import cn.drarozo.paopao.ui.theme.BrandBlue
import kotlin.ranges.ClosedFloatingPointRange

// 滑块外形：4dp 细轨 + 直径 18dp 拇指，自绘。
private val ThumbRadius = 9.dp
private val TrackHeight = 4.dp
/**
 * Canvas height, taller than the thumb, so touches near the thin track still land on the slider.
 */
private val TouchHeight = 40.dp
private val SliderTrackGray = Color(0xFFE3E6EC) // 滑块未填充轨底（固定灰）

/**
 * 泡泡风滑块：4dp 细轨 + 蓝色填充 + 18dp 拇指。
 * 拖动 / 点击均会回调新值。
 */
@Composable
fun PaopaoSlider(
  value: Float,
  onValueChange: (Float) -> Unit,
  valueRange: ClosedFloatingPointRange<Float>,
  modifier: Modifier = Modifier,
) {
  val density = LocalDensity.current
  val thumbRadiusPx = with(density) { ThumbRadius.toPx() }
  val trackHeightPx = with(density) { TrackHeight.toPx() }
  // Stays 0 until the first layout; valueAt then clamps the inner width to 1 instead of dividing
  // by zero.
  var widthPx by remember { mutableFloatStateOf(0f) }
  val currentOnValueChange by rememberUpdatedState(onValueChange)

  // An empty or reversed range falls back to span 1, so the division below never uses zero or a
  // negative span.
  val span = (valueRange.endInclusive - valueRange.start).takeIf { it > 0f } ?: 1f
  // For example, value 30 in 0..120 gives fraction 0.25; values outside the range pin the thumb to
  // an end.
  val fraction = ((value - valueRange.start) / span).coerceIn(0f, 1f)

  Canvas(
    modifier = modifier
      .fillMaxWidth()
      .height(TouchHeight)
      .onSizeChanged { widthPx = it.width.toFloat() }
      .semantics { progressBarRangeInfo = ProgressBarRangeInfo(value, valueRange) }
      .pointerInput(valueRange) {
        // Keyed on valueRange, so a new range restarts these handlers with its span; widthPx and
        // the latest onValueChange are read from state and stay current.
        detectTapGestures { offset ->
          currentOnValueChange(valueAt(thumbRadiusPx, valueRange, span, widthPx, offset.x))
        }
      }
      .pointerInput(valueRange) {
        // onDragStart emits the value at the press point, so the thumb jumps there before any
        // movement. Each move consumes its change before reporting.
        detectHorizontalDragGestures(
          onDragStart = { offset ->
            currentOnValueChange(valueAt(thumbRadiusPx, valueRange, span, widthPx, offset.x))
          },
          onHorizontalDrag = { change, _ ->
            change.consume()
            currentOnValueChange(valueAt(thumbRadiusPx, valueRange, span, widthPx, change.position.x))
          },
        )
      },
  ) {
    val cy = size.height / 2f
    // Kept at least 1 so a canvas narrower than the thumb diameter still draws a positive track
    // width.
    val inner = (size.width - 2f * thumbRadiusPx).coerceAtLeast(1f)
    // 细轨底（灰）+ 填充（蓝）：上下居中的圆角长条
    drawRoundRect(
      color = SliderTrackGray,
      topLeft = Offset(thumbRadiusPx, cy - trackHeightPx / 2f),
      size = Size(inner, trackHeightPx),
      cornerRadius = CornerRadius(trackHeightPx / 2f),
    )
    // The thumb centre sits at thumbRadiusPx + fillW, so at fraction 0 and 1 the thumb's edge
    // meets the canvas edge.
    val fillW = inner * fraction
    drawRoundRect(
      color = BrandBlue,
      topLeft = Offset(thumbRadiusPx, cy - trackHeightPx / 2f),
      size = Size(fillW, trackHeightPx),
      cornerRadius = CornerRadius(trackHeightPx / 2f),
    )
    // 拇指（蓝实心）：直径 18dp（半径 9dp）
    drawCircle(color = BrandBlue, radius = thumbRadiusPx, center = Offset(thumbRadiusPx + fillW, cy))
  }
}

// 将触点横坐标换算为取值：扣除两端拇指半径后按比例映射到取值区间
private fun valueAt(
  thumbRadiusPx: Float,
  valueRange: ClosedFloatingPointRange<Float>,
  span: Float,
  widthPx: Float,
  x: Float,
): Float {
  val inner = (widthPx - 2f * thumbRadiusPx).coerceAtLeast(1f)
  // For example, width 300px and radius 25px give inner 250. Then x = 150 gives f = 0.5, which is
  // 5 in the range 0..10. A touch left of the inset clamps to start.
  val f = ((x - thumbRadiusPx) / inner).coerceIn(0f, 1f)
  return valueRange.start + f * span
}
