/*
 * Press handler for a question card that opens the editor through beginEdit, passing the card's
 * question and the editor state holders.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.runtime.MutableState

import cn.drarozo.paopao.data.QuestionDto

internal class BeginEditOnPressAction(
    private val question: QuestionDto,
    private val draggingId: MutableState<String?>,
    private val editingQuestion: MutableState<QuestionDto?>,
    private val questionForm: MutableState<DiyQuestionForm>,
    private val editorError: MutableState<String?>,
    private val showEditor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Skipped while any card is being dragged, so a drag does not also open the editor.
        if (draggingId.value == null) {
            beginEdit(editingQuestion, questionForm, editorError, showEditor, question)
        }
    }
}
