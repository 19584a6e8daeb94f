/*
 * Saves the question editor's contents as a suspend action, updating the question being edited or
 * creating a new one in the paper. On success it closes the editor, resets the form, reloads the
 * paper and shows a snackbar. On failure the editor stays open and shows the error message
 * instead.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.QuestionDto

internal class SaveQuestionAction(
    private val questionSaving: MutableState<Boolean>,
    private val bankId: String,
    private val type: String,
    private val options: List<String>,
    private val answer: String,
    private val paperId: String,
    private val snack: SnackbarHostState,
    private val editingQuestion: MutableState<QuestionDto?>,
    private val questionForm: MutableState<DiyQuestionForm>,
    private val showEditor: MutableState<Boolean>,
    private val editorError: MutableState<String?>,
    private val canEditBank: MutableState<Boolean>,
    private val paperName: MutableState<String>,
    private val paperType: MutableState<String>,
    private val paperDuration: MutableState<Int>,
    private val questions: MutableState<List<QuestionDto>>,
) : suspend  () -> Unit {
    override suspend fun invoke() {
        // Set before any work starts so the form can show that a save is in progress.
        questionSaving.value = true
        // Catches failures from the save, the form reset, the reload and the snackbar alike, so
        // any of them ends up as an editor error.
        runCatching {
            val editing = editingQuestion.value
            // A non-null editing question selects update by its id; otherwise a new question is
            // created, which also needs the paper id.
            if (editing != null) {
                // The stem and analysis are trimmed, while type, options and answer are the values
                // this action was constructed with, not values read from the form.
                PaopaoApp.instance.banks.updateQuestion(
                    bankId = bankId,
                    questionId = editing.id,
                    type = type,
                    text = questionForm.value.stem.trim(),
                    options = options,
                    answer = answer,
                    analysis = questionForm.value.analysis.trim(),
                )
            } else {
                PaopaoApp.instance.banks.createQuestion(
                    bankId = bankId,
                    paperId = paperId,
                    type = type,
                    text = questionForm.value.stem.trim(),
                    options = options,
                    answer = answer,
                    analysis = questionForm.value.analysis.trim(),
                )
            }
            // Reached only when the backend call returned normally, so a failed save leaves the
            // editor visible.
            showEditor.value = false
            resetQuestionForm(questionForm, editingQuestion, editorError)
            reload(
                bankId,
                paperId,
                canEditBank,
                paperName,
                paperType,
                paperDuration,
                questions,
            )
            // Uses the local editing value taken before the reset, so the message still matches
            // the save's mode.
            snack.showSnackbar(if (editing != null) "已更新" else "已添加")
        }.onFailure {
            val message = it.message
            // Falls back to a fixed message when the exception has no message.
            editorError.value = message ?: "保存失败"
        }
        // Runs on both paths because runCatching does not rethrow, so the saving flag is always
        // cleared.
        questionSaving.value = false
    }
}
