/*
 * Handles horizontal drags on a bar that has two split points. On each press it picks the split to
 * move, favouring the one within hit slop and otherwise the nearer one. It then waits for touch
 * slop and moves that split with the finger, so that 0 ≤ left ≤ right ≤ 1. While the drag runs,
 * applyContinuous writes raw fractions and reports the segment widths. When the gesture ends by
 * any path, applySnapped rounds both splits to tenths and reports again. dragging stays true from
 * the press until that snap.
 */
package cn.drarozo.paopao.ui.practice

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 混合比例条的拖拽手势：按下位置决定拖动左分割点还是右分割点。
 */
internal class MixedRatioBarPointerHandler(
    private val barWidthPx: MutableFloatState,
    private val hitSlopPx: Float,
    private val leftFrac: MutableFloatState,
    private val rightFrac: MutableFloatState,
    private val dragging: MutableState<Boolean>,
    private val onRatiosChange: (Float, Float) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A zero width would make every fraction divide by zero, so in that case no gestures are
        // handled.
        if (barWidthPx.floatValue <= 0f) return
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            val downX = down.position.x
            val splitLeftPx = leftFrac.floatValue * barWidthPx.floatValue
            val splitRightPx = rightFrac.floatValue * barWidthPx.floatValue
            val distToLeft = abs(downX - splitLeftPx)
            val distToRight = abs(downX - splitRightPx)
            // With width 300, left 0.3 (90px), right 0.6 (180px) and a slop of 24, a press at 100
            // moves left and a press at 170 moves right. Ties go to left.
            val dragLeft = when {
                distToLeft <= hitSlopPx && distToLeft <= distToRight -> true
                distToRight <= hitSlopPx -> false
                else -> distToLeft <= distToRight
            }
            dragging.value = true
            try {
                // The callback consumes only when the horizontal overshoot is at least the
                // vertical one. A null result means the pointer lifted or the gesture was taken
                // elsewhere.
                val dragSlop = awaitTouchSlopOrCancellation(down.id) { change, overSlop ->
                    if (abs(overSlop.x) >= abs(overSlop.y)) {
                        change.consume()
                    }
                }
                // Returning here still runs the finally block, so a tap also snaps both splits.
                if (dragSlop == null) return@awaitEachGesture
                dragSlop.consume()
                val positionX = dragSlop.position.x
                if (dragLeft) {
                    // The first position is clamped against the other split so the two cannot
                    // cross.
                    val fraction = (positionX / barWidthPx.floatValue).coerceIn(0f, rightFrac.floatValue)
                    applyContinuous(onRatiosChange, leftFrac, rightFrac, fraction, rightFrac.floatValue)
                } else {
                    val fraction = (positionX / barWidthPx.floatValue).coerceIn(leftFrac.floatValue, 1f)
                    applyContinuous(onRatiosChange, leftFrac, rightFrac, leftFrac.floatValue, fraction)
                }
                var currentPointers = awaitPointerEvent()
                while (true) {
                    // The loop follows only the first pointer and ends once it is gone or lifted.
                    val changed = currentPointers.changes.firstOrNull { it.id == down.id } ?: break
                    if (!changed.pressed) break
                    changed.consume()
                    val fraction = (changed.position.x / barWidthPx.floatValue).coerceIn(0f, 1f)
                    if (dragLeft) {
                        val clamped = fraction.coerceIn(0f, rightFrac.floatValue)
                        applyContinuous(onRatiosChange, leftFrac, rightFrac, clamped, rightFrac.floatValue)
                    } else {
                        val clamped = fraction.coerceIn(leftFrac.floatValue, 1f)
                        applyContinuous(onRatiosChange, leftFrac, rightFrac, leftFrac.floatValue, clamped)
                    }
                    currentPointers = awaitPointerEvent()
                }
            } finally {
                // This also runs if the coroutine is cancelled mid-drag.
                applySnapped(onRatiosChange, leftFrac, rightFrac)
                dragging.value = false
            }
        }
    }
}

/** 拖动中按连续值更新分割点，不做磁吸（与 MixedRatioBar 的 applyContinuousRatios 同一规则）。 */
internal fun applyContinuous(
    onRatiosChange: (Float, Float) -> Unit,
    leftFrac: MutableFloatState,
    rightFrac: MutableFloatState,
    l: Float,
    r: Float,
) {
    val nextLeft = l.coerceIn(0f, 1f)
    // Right is kept at or above left.
    val nextRight = r.coerceIn(nextLeft, 1f)
    leftFrac.floatValue = nextLeft
    rightFrac.floatValue = nextRight
    // The middle and right widths are reported, and the left width is nextLeft itself. For
    // example, l=0.3 and r=0.6 give (0.3, 0.4).
    onRatiosChange(nextRight - nextLeft, 1f - nextRight)
}

/** 松手后两个分割点吸附到 0.1 的整数倍（与 MixedRatioBar 的 applySnappedRatios 同一规则）。 */
internal fun applySnapped(
    onRatiosChange: (Float, Float) -> Unit,
    leftFrac: MutableFloatState,
    rightFrac: MutableFloatState,
) {
    // For example, 0.37 becomes 3.7, rounds to 4 and gives 0.4.
    fun snapRatio(x: Float) = ((x * 10).roundToInt() / 10f).coerceIn(0f, 1f)
    val l = snapRatio(leftFrac.floatValue)
    // If both splits round to the same tenth, the middle segment becomes zero.
    val r = snapRatio(rightFrac.floatValue).coerceAtLeast(l)
    leftFrac.floatValue = l
    rightFrac.floatValue = r
    onRatiosChange(r - l, 1f - r)
}
