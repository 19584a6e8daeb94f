/*
 * Reloads the paper for the given bank and paper ids and then shows a confirmation snackbar;
 * instances are used as suspend lambdas, so a caller simply invokes them from a coroutine.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.data.QuestionDto

internal class ApplyOptimizeAction(
    private val snack: SnackbarHostState,
    private val bankId: String,
    private val paperId: String,
    private val canEditBank: MutableState<Boolean>,
    private val paperName: MutableState<String>,
    private val paperType: MutableState<String>,
    private val paperDuration: MutableState<Int>,
    private val questions: MutableState<List<QuestionDto>>,
) : suspend  () -> Unit {
    override suspend fun invoke() {
        reload(
            bankId,
            paperId,
            canEditBank,
            paperName,
            paperType,
            paperDuration,
            questions,
        )
        // Runs only after reload returns, and no exception is caught here, so a failing reload
        // skips the snackbar; showSnackbar suspends until it is dismissed, which delays invoke's
        // return.
        snack.showSnackbar("已应用优化")
    }
}
