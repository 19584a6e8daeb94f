/*
 * Marks a paper as the one being dragged, clears the drag accumulator and plays a long-press
 * haptic.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import cn.drarozo.paopao.data.PaperDto

internal fun onPaperDragStart(
    paper: PaperDto,
    draggingPaperId: androidx.compose.runtime.MutableState<String?>,
    paperDragAcc: MutableFloatState,
    paperHaptic: HapticFeedback,
) {
    draggingPaperId.value = paper.id
    // Zeroing stops offset left from an earlier drag carrying over.
    paperDragAcc.floatValue = 0f
    paperHaptic.performHapticFeedback(HapticFeedbackType.LongPress)
}
