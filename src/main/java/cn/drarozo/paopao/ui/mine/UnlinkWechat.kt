/*
 * Removes the WeChat link through the auth service. Success shows a snackbar, and failure puts the
 * message, or a fallback text, in the error state. wechatBusy stays set until either outcome
 * finishes.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.PaopaoApp

internal suspend fun unlinkWechat(
    wechatBusy: MutableState<Boolean>,
    snack: SnackbarHostState,
    error: MutableState<String?>,
) {
    wechatBusy.value = true
    runCatching {
        PaopaoApp.instance.auth.unlinkWechat()
    }
        .onSuccess {
            snack.showSnackbar("已解绑微信")
        }
        .onFailure { error.value = it.message ?: "解绑失败" }
    wechatBusy.value = false
}
