/*
 * Starts practice for a favourite question. It passes the current bank id, the type filter with 全部
 * mapped to an empty string, and the question id.
 */
package cn.drarozo.paopao.ui.list

import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.data.QuestionDto

internal class FavoritesPracticeAction(
    private val onPractice: Function3<String, String, String, Unit>,
    private val question: QuestionDto,
    private val currentBankId: MutableState<String>,
    private val typeFilter: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        onPractice(
            currentBankId.value,
            if (typeFilter.value == "全部") "" else typeFilter.value,
            question.id
        )
    }
}
