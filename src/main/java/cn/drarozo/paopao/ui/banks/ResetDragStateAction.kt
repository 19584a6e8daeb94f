/*
 * Drag cancel handler that clears which card is marked as dragged and zeroes the gathered drag
 * offset, without saving any order.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class ResetDragStateAction(
    private val draggingId: MutableState<String?>,
    private val dragAcc: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        draggingId.value = null
        dragAcc.value = 0f
    }
}
