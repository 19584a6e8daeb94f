package cn.drarozo.paopao.ui.banks

import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.data.QuestionDto

internal class SelectAiQuestionAction(
    private val q: QuestionDto,
    private val draggingId: MutableState<String?>,
    private val aiQuestion: MutableState<QuestionDto?>,
) : () -> Unit {
    override fun invoke() {
        // Ignore the tap while a question is being dragged.
        if (draggingId.value == null) {
            // Replaces any earlier selection. Nothing here sets it back to null.
            aiQuestion.value = q
        }
    }
}
