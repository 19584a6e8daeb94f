package cn.drarozo.paopao.ui.mine

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.drarozo.paopao.PaopaoApp

private suspend fun requestRebindCode(
    sendingOld: MutableState<Boolean>,
    currentPhone: String,
    snack: SnackbarHostState,
    oldCounting: MutableIntState,
    error: MutableState<String>,
) {
    sendingOld.value = true
    runCatching {
        val repo = PaopaoApp.instance.auth
        // The code goes to the currently bound number, under the "rebind" purpose.
        repo.requestPhoneCode(currentPhone, "rebind")
        // The countdown starts only after a successful send.
        oldCounting.intValue = 60
        snack.showSnackbar("验证码已发送到原手机号")
    }.onFailure { error.value = it.message ?: "发送失败" }
    // Cleared on both outcomes, after the snackbar is dismissed.
    sendingOld.value = false
}
