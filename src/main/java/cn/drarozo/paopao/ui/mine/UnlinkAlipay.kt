/*
 * Unlinks Alipay, then confirms by snackbar or stores the exception message in error; alipayBusy
 * stays true meanwhile.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.drarozo.paopao.PaopaoApp

internal suspend fun unlinkAlipay(
    snack: SnackbarHostState,
    alipayBusy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    alipayBusy.value = true
    try {
        PaopaoApp.instance.auth.unlinkAlipay()
        snack.showSnackbar("已解绑支付宝")
    } catch (e: Exception) {
        // Cancellation is an Exception too, so it lands here; message may be null.
        error.value = e.message
    } finally {
        alipayBusy.value = false
    }
}
