/*
 * Moves the dragged question through ordered one slot at a time as the finger travels, using
 * dragAcc to gather vertical movement between moves.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

import cn.drarozo.paopao.data.QuestionDto

internal class DragReorderHandler(
    private val ordered: SnapshotStateList<QuestionDto>,
    private val dragAcc: MutableFloatState,
    private val question: QuestionDto,
    private val itemHeightPx: MutableFloatState,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        change.consume()
        dragAcc.floatValue += dragAmount.y
        val from = ordered.indexOfFirst { it.id == question.id }
        if (from < 0) return
        // Uses the measured card height, but never less than 80 px, so the threshold stays usable
        // before a height is measured.
        val h = itemHeightPx.floatValue.coerceAtLeast(80f)
        // Example: with h at 100 and dragAcc at 130, the card swaps with the next one and dragAcc
        // drops to 30, so leftover travel counts toward the next swap. At most one swap happens
        // per event.
        if (dragAcc.floatValue > h && from < ordered.lastIndex) {
            ordered.add(from + 1, ordered.removeAt(from))
            dragAcc.floatValue -= h
        } else if (dragAcc.floatValue < -h && from > 0) {
            ordered.add(from - 1, ordered.removeAt(from))
            dragAcc.floatValue += h
        }
    }
}
