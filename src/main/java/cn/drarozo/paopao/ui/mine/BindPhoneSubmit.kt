package cn.drarozo.paopao.ui.mine

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.drarozo.paopao.PaopaoApp

private suspend fun bindPhoneSubmit(
    submitting: MutableState<Boolean>,
    value: String,
    otp: String,
    bound: Boolean,
    oldOtp: String,
    needOldPasswordOnly: Boolean,
    snack: SnackbarHostState,
    onBack: () -> Unit,
    useOldCode: MutableState<Boolean>,
    oldPassword: MutableState<String>,
    error: MutableState<String>,
) {
    submitting.value = true
    runCatching {
        val repo = PaopaoApp.instance.auth
        repo.bindPhone(
            value,
            otp,
            oldOtp.takeIf { bound && useOldCode.value },
            // The old password is left out only when the old phone's code is used instead of it
            oldPassword.value.takeIf { !useOldCode.value || needOldPasswordOnly },
        )
        // showSnackbar suspends until the message is dismissed, so onBack runs only afterwards.
        snack.showSnackbar("手机已绑定")
        onBack()
    }.onFailure {
        error.value = it.message ?: "绑定失败"
    }
    // Reset on success and failure alike.
    submitting.value = false
}
