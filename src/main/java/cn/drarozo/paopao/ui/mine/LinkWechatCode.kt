/*
 * Links a WeChat account with the given code, then reports success by snackbar or failure through
 * error, and finally clears wechatBusy.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.drarozo.paopao.PaopaoApp

import java.util.concurrent.CancellationException

internal suspend fun linkWechat(
    code: String,
    snack: SnackbarHostState,
    error: MutableState<String?>,
    wechatBusy: MutableState<Boolean>,
) {
    runCatching { PaopaoApp.instance.auth.linkWechat(code) }
        .onSuccess { snack.showSnackbar("微信绑定成功") }
        .onFailure {
            if (it is CancellationException) throw it
            error.value = it.message ?: "绑定失败"
        }
    // Reached only after the snackbar is dismissed; a rethrown cancellation skips this reset.
    wechatBusy.value = false
}
