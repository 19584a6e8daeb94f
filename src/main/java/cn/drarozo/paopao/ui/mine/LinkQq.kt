/*
 * Links a QQ account to the signed-in user. It sets the busy flag and clears the old error, gets a
 * QQ authorization through the current activity, and passes it to the auth service. Success is
 * reported by snackbar and failure through the error state.
 */
package cn.drarozo.paopao.ui.mine

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.ui.auth.QQAuth
import cn.drarozo.paopao.ui.components.findActivity
import java.util.concurrent.CancellationException

internal suspend fun linkQq(
    context: Context,
    snack: SnackbarHostState,
    qqBusy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    qqBusy.value = true
    error.value = null
    try {
        val activity = checkNotNull(context.findActivity()) { "无法调起 QQ，请重试" }
        val auth = PaopaoApp.instance.auth
        // The QQ app id is otherwise set only by the login page.
        if (!QQAuth.isEnabled()) QQAuth.setAppId(auth.qqStatus().appId)
        // A null authorization ends the call quietly, and finally still clears the busy flag.
        val qq = QQAuth.authorizeAwait(activity) ?: return
        auth.linkQQ(qq)
        snack.showSnackbar("QQ 绑定成功")
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as an error message.
        throw e
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        qqBusy.value = false
    }
}
