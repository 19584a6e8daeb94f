/*
 * Saves the edited bank name and description trimmed, closes the edit dialog, refreshes bank and
 * papers, then confirms with a snackbar.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.material3.SnackbarHostState
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.BankDto
import cn.drarozo.paopao.data.PaperDto

internal suspend fun saveBank(
    bankId: String,
    bankSaving: androidx.compose.runtime.MutableState<Boolean>,
    bankFormName: androidx.compose.runtime.MutableState<String>,
    bankFormDesc: androidx.compose.runtime.MutableState<String>,
    showEditBank: androidx.compose.runtime.MutableState<Boolean>,
    bank: androidx.compose.runtime.MutableState<BankDto?>,
    papers: androidx.compose.runtime.MutableState<List<PaperDto>>,
    snack: SnackbarHostState,
) {
    // Stays true through both update and reload, and is reset after either outcome.
    bankSaving.value = true
    runCatching {
        PaopaoApp.instance.banks.update(
            bankId,
            bankFormName.value.trim(),
            bankFormDesc.value.trim(),
        )
        // Closes only after the update succeeds; if it throws, the dialog stays open with the form
        // intact.
        showEditBank.value = false
        reloadBank(bankId, bank, papers)
        snack.showSnackbar("已更新")
    }.onFailure { snack.showSnackbar(it.message ?: "保存失败") }
    bankSaving.value = false
}
