/*
 * Saves a new question order for one paper through the app's bank store, then keeps the saved list
 * and the on-screen list in step with the result.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.QuestionDto

internal class BankPaperReorderAction(
    private val bankId: String,
    private val paperId: String,
    private val ids: List<String>,
    private val ordered: SnapshotStateList<QuestionDto>,
    private val questions: MutableState<List<QuestionDto>>,
    private val snack: SnackbarHostState,
) {
    suspend fun reorder() {
        runCatching {
            PaopaoApp.instance.banks.reorderPaperQuestions(bankId, paperId, ids)
            questions.value = ordered.toList()
        }.onFailure {
            // On any failure the local drag is undone by refilling ordered from the last saved
            // list, and then the snackbar shows the error message or a fallback text.
            ordered.clear()
            ordered.addAll(questions.value)
            snack.showSnackbar(it.message ?: "排序失败")
        }
    }
}
