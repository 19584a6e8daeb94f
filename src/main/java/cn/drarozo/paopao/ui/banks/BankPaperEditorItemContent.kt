/*
 * Turns a lazy-list index into one question card with drag, edit, delete and AI actions. The
 * shared state holders are handed to the gesture handler and the callback objects, which change
 * screen state directly. Drag state flows through draggingId, dragAcc, ordered and itemHeightPx:
 * the drag handler gets all four, the row reads draggingId to layer itself, and each row reports
 * its height.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.zIndex
import cn.drarozo.paopao.data.QuestionDto
import kotlinx.coroutines.CoroutineScope

/**
 * Takes state holders owned by the caller; invoke must run in composition with the LazyItemScope
 * of the row being emitted.
 */
internal class BankPaperEditorItemContent(
    private val items: List<QuestionDto>,
    private val ordered: SnapshotStateList<QuestionDto>,
    private val canReorder: Boolean,
    private val haptic: HapticFeedback,
    private val coroutineScope: CoroutineScope,
    private val bankId: String,
    private val paperId: String,
    private val kw: String,
    private val draggingId: MutableState<String?>,
    private val dragAcc: MutableFloatState,
    private val questions: MutableState<List<QuestionDto>>,
    private val snack: SnackbarHostState,
    private val itemHeightPx: MutableFloatState,
    private val editingQuestion: MutableState<QuestionDto?>,
    private val questionForm: MutableState<DiyQuestionForm>,
    private val editorError: MutableState<String?>,
    private val showEditor: MutableState<Boolean>,
    private val canEditBank: MutableState<Boolean>,
    private val paperName: MutableState<String>,
    private val paperType: MutableState<String>,
    private val paperDuration: MutableState<Int>,
    private val aiQuestion: MutableState<QuestionDto?>,
) {
    @Composable
    fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items; the card's number comes from ordered, not from items.
        val q = items[index]
        // 1-based position in the current order; 0 when the question is not in it
        val dragIndex = ordered.indexOfFirst { it.id == q.id } + 1
        // Only the row whose id equals draggingId counts as dragging, and no row does while
        // draggingId is null.
        val isDragging = draggingId.value == q.id
        val rowDragModifier =
            if (canReorder) {
                // Keying on q.id restarts the gesture when the row shows another question, and the
                // remembered handler is rebuilt when the question, haptic, scope or ids change.
                Modifier.pointerInput(
                    q.id,
                    remember(q, haptic, coroutineScope, bankId, paperId) {
                        QuestionDragGestureHandler(q, haptic, draggingId, dragAcc, ordered, coroutineScope, questions, bankId, paperId, snack, itemHeightPx)
                    },
                )
            } else {
                Modifier
            }
        with(lazyItemScope) {
            PaperQuestionCard(
                index = dragIndex,
                q = q,
                onEdit = remember(q) { BeginEditOnPressAction(q, draggingId, editingQuestion, questionForm, editorError, showEditor) },
                onDelete = remember(coroutineScope, bankId, q, paperId) { DeleteQuestionLaunch(coroutineScope, bankId, q, paperId, canEditBank, paperName, paperType, paperDuration, questions, snack) },
                onAi = remember(q) { SelectAiQuestionAction(q, draggingId, aiQuestion) },
                modifier =
                    Modifier
                        .animateItem()
                        .zIndex(if (isDragging) 1f else 0f)
                        .graphicsLayer(remember(isDragging) { DraggingAlphaLayer(isDragging) })
                        .onSizeChanged(remember { ItemHeightMeasurer(itemHeightPx) }),
                kw = kw,
                canReorder = canReorder,
                dragModifier = rowDragModifier,
            )
        }
    }
}
