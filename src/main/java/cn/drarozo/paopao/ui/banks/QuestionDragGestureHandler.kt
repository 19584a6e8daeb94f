/*
 * Pointer input for one question card that wires a drag gesture to the reorder pieces.
 * DragStartListener handles the start, DragReorderHandler handles each move,
 * BankPaperDragEndAction handles a normal end, and ResetDragStateAction handles a cancel. They
 * share draggingId, dragAcc and ordered, so the on-screen list changes during the drag, and a save
 * is only launched from the end handler.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import cn.drarozo.paopao.data.QuestionDto

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

internal class QuestionDragGestureHandler(
    private val question: QuestionDto,
    private val haptic: HapticFeedback,
    private val draggingId: MutableState<String?>,
    private val dragAcc: MutableFloatState,
    private val ordered: SnapshotStateList<QuestionDto>,
    private val scope: CoroutineScope,
    private val questions: MutableState<List<QuestionDto>>,
    private val bankId: String,
    private val paperId: String,
    private val snack: SnackbarHostState,
    private val itemHeightPx: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The arguments are positional in the order onDragStart, onDragEnd, onDragCancel, onDrag,
        // so swapping any two changes which callback fires.
        detectDragGestures(
            DragStartListener(question, haptic, draggingId, dragAcc),
            BankPaperDragEndAction(ordered, scope, draggingId, dragAcc, questions, bankId, paperId, snack),
            ResetDragStateAction(draggingId, dragAcc),
            DragReorderHandler(ordered, dragAcc, question, itemHeightPx),
        )
    }
}
