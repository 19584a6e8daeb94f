/*
 * Requests a verification code for the bound phone, sets the countdown to 60 and shows a snackbar
 * on success, or writes the failure into error, with deleteCodeSending true while this runs.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.drarozo.paopao.PaopaoApp
import kotlinx.coroutines.CancellationException

internal suspend fun sendDeleteCode(
    boundPhone: String,
    snack: SnackbarHostState,
    deleteCodeSending: MutableState<Boolean>,
    deleteCodeCounting: MutableIntState,
    error: MutableState<String?>,
) {
    deleteCodeSending.value = true
    runCatching {
        PaopaoApp.instance.auth.requestPhoneCode(boundPhone, "verify")
        // Set only after the request returns, so a failed send starts no countdown.
        deleteCodeCounting.intValue = 60
        snack.showSnackbar("验证码已发送")
    }
        .onFailure { if (it is CancellationException) throw it; error.value = it.message ?: "发送失败" }
    // Every failure but cancellation is caught, so sending is cleared once the request settles.
    deleteCodeSending.value = false
}
