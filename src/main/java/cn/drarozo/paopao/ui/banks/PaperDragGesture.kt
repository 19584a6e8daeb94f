/*
 * Drag-to-reorder gesture for one paper card that works on orderedPapers. Drag start is handed to
 * onPaperDragStart. Each drag step adds the vertical movement to paperDragAcc and calls
 * movePaperSameType once the total passes one card height. Drag end clears the drag state. If the
 * order of papers of that type changed, it saves the new order and updates sortOrder; if the save
 * fails, it restores the shown order.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.PaperDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 纸条拖拽排序手势 */
internal class PaperDragGesture(
  private val p: PaperDto,
  private val paperHaptic: HapticFeedback,
  private val draggingPaperId: MutableState<String?>,
  private val paperDragAcc: MutableFloatState,
  private val orderedPapers: SnapshotStateList<PaperDto>,
  private val shown: List<PaperDto>,
  private val scope: CoroutineScope,
  private val bankId: String,
  private val papers: MutableState<List<PaperDto>>,
  private val snack: SnackbarHostState,
  private val paperItemHeightPx: MutableFloatState,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    detectDragGestures(
      onDragStart = { onPaperDragStart(p, draggingPaperId, paperDragAcc, paperHaptic) },
      onDragEnd = {
        val t = p.type
        val newIds = orderedPapers.filter { it.type.equals(t, ignoreCase = true) }.map { it.id }
        val before = shown.filter { it.type.equals(t, ignoreCase = true) }.map { it.id }
        draggingPaperId.value = null
        paperDragAcc.floatValue = 0f
        if (newIds != before) {
          // The save runs only when the id order for that type differs from shown, so a drag that
          // ends where it started sends no request.
          scope.launch {
            runCatching {
                PaopaoApp.instance.banks.reorderPapers(bankId, t, newIds)
                // After a successful save, each paper whose id is in newIds gets its index as
                // sortOrder and all other papers keep theirs; for example, newIds [b, a] gives b 0
                // and a 1.
                papers.value =
                  papers.value.map { pp ->
                    val ix = newIds.indexOf(pp.id)
                    if (ix >= 0) pp.copy(sortOrder = ix) else pp
                  }
              }
              .onFailure {
                // On failure, the local list is reset to shown, and the snackbar shows the error
                // message or a fallback text.
                orderedPapers.clear()
                orderedPapers.addAll(shown)
                snack.showSnackbar(it.message ?: "排序失败")
              }
          }
        }
      },
      onDragCancel = {
        draggingPaperId.value = null
        paperDragAcc.floatValue = 0f
      },
      onDrag = { change, dragAmount ->
        change.consume()
        paperDragAcc.floatValue = paperDragAcc.floatValue + dragAmount.y
        val idx = orderedPapers.indexOfFirst { it.id == p.id }
        if (idx >= 0) {
          // The step threshold is the measured card height, but never less than 72 px, so a zero
          // or tiny measured height still needs real movement.
          val h = paperItemHeightPx.floatValue.coerceAtLeast(72f)
          when {
            // Subtracting h only after a successful move keeps the leftover movement: with h 100
            // and acc 130, one move with true leaves 30.
            paperDragAcc.floatValue > h -> {
              if (movePaperSameType(orderedPapers, idx, true)) paperDragAcc.floatValue -= h
            }
            paperDragAcc.floatValue < -h -> {
              if (movePaperSameType(orderedPapers, idx, false)) paperDragAcc.floatValue += h
            }
          }
        }
      },
    )
  }
}
