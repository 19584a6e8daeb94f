/*
 * Unlinks QQ, then shows a snackbar on success or puts the exception message into error; qqBusy is
 * cleared in finally on every outcome.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.drarozo.paopao.PaopaoApp

internal suspend fun unlinkQq(
    snack: SnackbarHostState,
    qqBusy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    qqBusy.value = true
    try {
        PaopaoApp.instance.auth.unlinkQQ()
        snack.showSnackbar("已解绑 QQ")
    } catch (e: Exception) {
        // A null exception message leaves error null.
        error.value = e.message
    } finally {
        qqBusy.value = false
    }
}
