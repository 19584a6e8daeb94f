/*
 * Deletes a paper through the app's bank store, then closes the delete dialog and navigates back,
 * reporting any thrown error in a snackbar.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.drarozo.paopao.PaopaoApp

internal suspend fun deletePaper(bankId: String, paperId: String, onBack: Function0<Unit>, showDeletePaper: MutableState<Boolean>, snack: SnackbarHostState): Unit {
    try {
        run {
            PaopaoApp.instance.banks.deletePaper(bankId, paperId)
            showDeletePaper.value = false
            // Reached only if deletion succeeds; on failure the dialog stays open.
            onBack()
        }
    } catch (t: Throwable) {
        snack.showSnackbar(t.message ?: "删除失败")
    }
}
