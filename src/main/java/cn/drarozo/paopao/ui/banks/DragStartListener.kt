/*
 * Starts a drag on one question: records which question is being dragged, clears the accumulated
 * drag distance and plays a long-press haptic.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import cn.drarozo.paopao.data.QuestionDto

internal class DragStartListener(
    private val q: QuestionDto,
    private val haptic: HapticFeedback,
    private val draggingId: MutableState<String?>,
    private val dragAcc: MutableFloatState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        draggingId.value = q.id
        // Zeroing the accumulator keeps distance from an earlier drag from carrying into this one;
        // the touch offset itself is ignored.
        dragAcc.floatValue = 0f
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    }
}
