/*
 * Saves a paper's edited name, type and duration from form state, then reloads the paper into the
 * screen's state and reports the outcome in a snackbar, holding a saving flag during the call.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.QuestionDto

internal suspend fun savePaper(paperSaving: MutableState<Boolean>, bankId: String, paperId: String, snack: SnackbarHostState, paperFormName: MutableState<String>, paperFormType: MutableState<String>, paperFormDuration: MutableState<Int>, showEditPaper: MutableState<Boolean>, canEditBank: MutableState<Boolean>, paperName: MutableState<String>, paperType: MutableState<String>, paperDuration: MutableState<Int>, questions: MutableState<List<QuestionDto>>): Unit {
    paperSaving.value = true
    try {
        run {
            // Chapter papers have no duration; others are clamped to 1..600
            PaopaoApp.instance.banks.updatePaper(bankId, paperId, paperFormName.value.trim(), paperFormType.value, if (paperFormType.value.equals("CHAPTER", ignoreCase = true)) { null } else { paperFormDuration.value.coerceIn(1, 600) })
            showEditPaper.value = false
            reload(bankId, paperId, canEditBank, paperName, paperType, paperDuration, questions)
            snack.showSnackbar("已更新")
        }
    } catch (t: Throwable) {
        snack.showSnackbar(t.message ?: "保存失败")
    }
    // Cleared after the try, so the flag resets whether saving succeeded or failed.
    paperSaving.value = false
}
