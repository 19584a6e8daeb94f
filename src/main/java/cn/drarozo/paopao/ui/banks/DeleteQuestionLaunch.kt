/*
 * Packages the delete-and-reload call as a plain () -> Unit callback that holds its scope, bank,
 * question, paper id, state holders and snackbar. Each invoke launches a new coroutine in that
 * scope and forwards all fields by name, so invoke returns at once while the delete, reload and
 * any failure snackbar happen later.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.data.QuestionDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteQuestionLaunch(
    private val scope: CoroutineScope,
    private val bankId: String,
    private val q: QuestionDto,
    private val paperId: String,
    private val canEditBank: MutableState<Boolean>,
    private val paperName: MutableState<String>,
    private val paperType: MutableState<String>,
    private val paperDuration: MutableState<Int>,
    private val questions: MutableState<List<QuestionDto>>,
    private val snack: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            deleteQuestionAndReload(
                bankId = bankId,
                q = q,
                paperId = paperId,
                canEditBank = canEditBank,
                paperName = paperName,
                paperType = paperType,
                paperDuration = paperDuration,
                questions = questions,
                snack = snack,
            )
        }
    }
}
