/*
 * Runs when a question drag ends. It clears the drag markers, then compares the on-screen order
 * with the last saved order, and only if they differ launches a coroutine that saves it through
 * BankPaperReorderAction.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import cn.drarozo.paopao.data.QuestionDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BankPaperDragEndAction(
    private val ordered: SnapshotStateList<QuestionDto>,
    private val scope: CoroutineScope,
    private val draggingId: MutableState<String?>,
    private val dragAcc: MutableFloatState,
    private val questions: MutableState<List<QuestionDto>>,
    private val bankId: String,
    private val paperId: String,
    private val snack: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        val ids = ordered.map { it.id }
        draggingId.value = null
        dragAcc.value = 0f
        // Comparing id lists means a drag that leaves the card back where it started sends no
        // request.
        if (ids != questions.value.map { it.id }) {
            scope.launch { BankPaperReorderAction(bankId, paperId, ids, ordered, questions, snack).reorder() }
        }
    }
}
