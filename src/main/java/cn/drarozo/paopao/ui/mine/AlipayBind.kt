/*
 * Binds an Alipay account by finding the hosting activity, having the auth repository prepare a
 * request, passing it to AlipayAuth for the user's authorization, then linking the result. The
 * caller's busy flag, error text and snackbar report progress.
 */
package cn.drarozo.paopao.ui.mine

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.ui.auth.AlipayAuth
import cn.drarozo.paopao.ui.components.findActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

suspend fun bindAlipay(
    context: Context,
    snack: SnackbarHostState,
    alipayBusy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    alipayBusy.value = true
    error.value = null
    try {
        val activity = context.findActivity()
            ?: kotlin.error("无法调起支付宝，请重试")
        val repository = PaopaoApp.instance.auth
        val prepared = repository.prepareAlipay()
        // A null result means the user left the authorization without binding
        val result = AlipayAuth.authorize(activity, prepared) ?: return
        repository.linkAlipay(result)
        snack.showSnackbar("支付宝绑定成功")
    } catch (_: TimeoutCancellationException) {
        error.value = "支付宝授权超时，请重试"
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // This runs on every exit, including the early return on a null authorization.
        alipayBusy.value = false
    }
}
