/*
 * Requests a "rebind" code for the previously bound phone through the auth repository, starting a
 * 60-second countdown and confirming by snackbar.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.material3.SnackbarHostState

import cn.drarozo.paopao.PaopaoApp

internal suspend fun sendOldPhoneCode(
    sendingOldPhoneCode: (Boolean) -> Unit,
    oldPhone: String,
    snackbarHostState: SnackbarHostState,
    countdown: (Int) -> Unit,
    errorText: (String?) -> Unit,
) {
    sendingOldPhoneCode(true)
    runCatching {
        val repo = PaopaoApp.instance.auth
        repo.requestPhoneCode(oldPhone, "rebind")
        // The countdown starts only after the request returns without throwing.
        countdown(60)
        snackbarHostState.showSnackbar("验证码已发送到原手机号")
    }.onFailure { errorText(it.message ?: "发送失败") }
    sendingOldPhoneCode(false)
}
