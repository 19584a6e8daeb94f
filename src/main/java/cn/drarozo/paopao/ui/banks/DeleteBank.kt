/*
 * Archives a bank through the app's bank store, then closes the delete dialog and navigates back;
 * any failure shows its message in a snackbar.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.material3.SnackbarHostState
import cn.drarozo.paopao.PaopaoApp

internal suspend fun deleteBank(
    bankId: String,
    showDeleteBank: androidx.compose.runtime.MutableState<Boolean>,
    onBack: () -> Unit,
    snack: SnackbarHostState,
) {
    runCatching {
        PaopaoApp.instance.banks.archive(bankId)
        showDeleteBank.value = false
        onBack()
    }.onFailure {
        snack.showSnackbar(it.message ?: "删除失败")
    }
}
