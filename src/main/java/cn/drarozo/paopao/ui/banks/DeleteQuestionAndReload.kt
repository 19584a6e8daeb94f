/*
 * Deletes one question from a bank, reloads the paper's fields and question list into the given
 * state holders, and reports any failure through the snackbar.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.QuestionDto

internal suspend fun deleteQuestionAndReload(
    bankId: String,
    q: QuestionDto,
    paperId: String,
    canEditBank: MutableState<Boolean>,
    paperName: MutableState<String>,
    paperType: MutableState<String>,
    paperDuration: MutableState<Int>,
    questions: MutableState<List<QuestionDto>>,
    snack: SnackbarHostState,
) {
    runCatching {
        PaopaoApp.instance.banks.deleteQuestion(bankId, q.id)
        // Runs only after the delete returns normally; an exception from either step reaches the
        // same snackbar handler.
        reload(bankId, paperId, canEditBank, paperName, paperType, paperDuration, questions)
    }.onFailure { snack.showSnackbar(it.message ?: "删除失败") }
}
