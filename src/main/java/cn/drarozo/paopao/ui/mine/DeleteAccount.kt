/*
 * Deletes the account through the auth repository, sending exactly one non-null proof chosen from
 * the account's state. On success it clears the dialog inputs and calls onBack; on failure it
 * clears the same inputs, closes the confirmation and stores the error.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.PaopaoApp
import kotlinx.coroutines.CancellationException

suspend fun deleteAccount(
    deleting: MutableState<Boolean>,
    hasPassword: Boolean,
    boundPhone: String?,
    onBack: () -> Unit,
    deletePassword: MutableState<String>,
    deleteCode: MutableState<String>,
    deleteConfirmInput: MutableState<String>,
    confirmDelete: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // deleting is reset only on failure; on success it stays set while onBack navigates away.
    deleting.value = true
    try {
        val repo = PaopaoApp.instance.auth
        // Password accounts confirm with the password, phone accounts with an SMS code,
        // all others with a typed confirmation
        val password = if (hasPassword) deletePassword.value else null
        // For example, with hasPassword false and boundPhone set, the call gets (null, trimmed
        // code, null).
        val code = if (!hasPassword && boundPhone != null) deleteCode.value.trim() else null
        val confirmation = if (!hasPassword && boundPhone == null) deleteConfirmInput.value.trim() else null
        repo.deleteAccount(password, code, confirmation)
        confirmDelete.value = false
        deleteConfirmInput.value = ""
        deletePassword.value = ""
        deleteCode.value = ""
        onBack()
    } catch (e: Throwable) {
        // A cancellation is rethrown as it is.
        if (e is CancellationException) throw e
        deleting.value = false
        confirmDelete.value = false
        deleteConfirmInput.value = ""
        deletePassword.value = ""
        deleteCode.value = ""
        error.value = e.message ?: "注销失败"
    }
}
