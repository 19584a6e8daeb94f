/*
 * Renders one paper row of the bank workbench list and, when the bank is editable, attaches a drag
 * gesture for reordering. The paper at the index is looked up and its drag eligibility decided. A
 * PaperDragGesture is then built from the shared drag state: the dragging id, the accumulated
 * offset, the ordered list and the measured row height. WorkbenchPaperCard gets that gesture, a
 * click handler and modifiers that lift and restyle the row being dragged.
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
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.zIndex

import cn.drarozo.paopao.data.PaperDto

import kotlinx.coroutines.CoroutineScope

internal class BankWorkbenchItemContent(
    private val items: List<PaperDto>,
    private val canEditBank: Boolean,
    private val paperHaptic: HapticFeedback,
    private val shown: List<PaperDto>,
    private val scope: CoroutineScope,
    private val bankId: String,
    private val onOpenPaper: (String) -> Unit,
    private val papers: MutableState<List<PaperDto>>,
    private val draggingPaperId: MutableState<String?>,
    private val paperDragAcc: MutableFloatState,
    private val orderedPapers: SnapshotStateList<PaperDto>,
    private val snack: SnackbarHostState,
    private val paperItemHeightPx: MutableFloatState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val p = items[index]
        // Reordering only makes sense when another paper shares this paper's type
        val sameCount = papers.value.count { it.type.equals(p.type, ignoreCase = true) }
        // The type match ignores case, so "Exam" and "exam" count together. When a paper is the
        // only one of its type, sameCount is 1 and no drag is offered, even if the bank is
        // editable.
        val canDrag = canEditBank && sameCount >= 2
        // Only the row whose id equals the shared dragging id is raised to zIndex 1 and given the
        // PaperDragAlpha layer below.
        val dragging = draggingPaperId.value == p.id

        val dragModifier = if (canDrag) {
            // Remembering the gesture lets recompositions reuse the same object. A new one is
            // built only when the paper, haptics, shown list, scope or bank id changes.
            val onDrag: PointerInputEventHandler = remember(p, paperHaptic, shown, scope, bankId) {
                PaperDragGesture(
                    p = p,
                    paperHaptic = paperHaptic,
                    draggingPaperId = draggingPaperId,
                    paperDragAcc = paperDragAcc,
                    orderedPapers = orderedPapers,
                    shown = shown,
                    scope = scope,
                    bankId = bankId,
                    papers = papers,
                    snack = snack,
                    paperItemHeightPx = paperItemHeightPx,
                )
            }
            Modifier.pointerInput(p.id, onDrag)
        } else Modifier

        // The size callback is remembered once per item. It writes the row height into
        // paperItemHeightPx, which is shared with PaperDragGesture.
        WorkbenchPaperCard(
            p,
            remember(onOpenPaper, p) { PaperClickHandler(onOpenPaper, p, draggingPaperId) },
            with(itemScope) { Modifier.animateItem() }
                .zIndex(if (dragging) 1f else 0f)
                .graphicsLayer(remember(dragging) { PaperDragAlpha(dragging) })
                .onSizeChanged(remember { PaperHeightMeasure(paperItemHeightPx) }),
            canDrag,
            dragModifier,
        )
    }
}
