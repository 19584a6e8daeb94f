package cn.drarozo.paopao.ui.mine

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.drarozo.paopao.PaopaoApp

private suspend fun requestBindCode(
    sending: MutableState<Boolean>,
    value: String,
    snack: SnackbarHostState,
    counting: MutableIntState,
    error: MutableState<String>,
) {
    sending.value = true
    runCatching {
        val repo = PaopaoApp.instance.auth
        // The code goes to the new number being bound.
        repo.requestPhoneCode(value, "bind")
        // A failed request leaves the countdown untouched and shows the error.
        counting.intValue = 60
        snack.showSnackbar("验证码已发送")
    }.onFailure { error.value = it.message ?: "发送失败" }
    // Stays true until the snackbar is dismissed.
    sending.value = false
}
