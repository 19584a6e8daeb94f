/*
 * Requests a "bind" code for the new phone through the auth repository, starting a 60-second
 * countdown and showing a snackbar on success.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.material3.SnackbarHostState

import cn.drarozo.paopao.PaopaoApp

internal suspend fun sendNewPhoneCode(
    sendingCode: (Boolean) -> Unit,
    phone: String,
    snackbarHostState: SnackbarHostState,
    countdown: (Int) -> Unit,
    errorText: (String?) -> Unit,
) {
    sendingCode(true)
    runCatching {
        val repo = PaopaoApp.instance.auth
        repo.requestPhoneCode(phone, "bind")
        countdown(60)
        snackbarHostState.showSnackbar("验证码已发送")
    }.onFailure { errorText(it.message ?: "发送失败") }
    // Cleared after either outcome, since runCatching absorbs the failure.
    sendingCode(false)
}
