/*
 * Deletes a wrong-question entry remotely, removes it from the shown list only on success and when
 * its bank is current, and shows a toast with the outcome.
 */
package cn.drarozo.paopao.ui.list

import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.WrongQuestionRow

// 从错题本移除一道题，成功后同步本地 rows
internal suspend fun removeWrongQuestion(
    removeQid: String,
    removeBankId: String,
    removeContext: android.content.Context,
    currentBankId: androidx.compose.runtime.MutableState<String>,
    rows: androidx.compose.runtime.MutableState<List<WrongQuestionRow>>
) {
    // runCatching turns any exception from the delete into a failure result, so this function
    // throws nothing.
    val r = runCatching { PaopaoApp.instance.me.deleteWrongQuestion(removeQid, removeBankId) }
        .onSuccess {
            // 只同步本地列表，不整页重拉
            if (currentBankId.value == removeBankId) {
                rows.value = rows.value.filter { it.questionId != removeQid }
            }
            android.widget.Toast.makeText(removeContext, "已移出", android.widget.Toast.LENGTH_SHORT).show()
        }
    // A null error message falls back to the generic text.
    r.onFailure { android.widget.Toast.makeText(removeContext, it.message ?: "操作失败", android.widget.Toast.LENGTH_SHORT).show() }
}
