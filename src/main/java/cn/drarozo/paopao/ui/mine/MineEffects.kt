/*
 * Starts three independent coroutines in the caller's scope to refresh the profile, message read
 * state and VIP data, and none of them waits for another.
 */
package cn.drarozo.paopao.ui.mine

import cn.drarozo.paopao.PaopaoApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 进入 Mine 后的旁路刷新：用户信息、消息已读态、VIP。 */
fun CoroutineScope.startMineEffects() {
    launch { runCatching { PaopaoApp.instance.auth.me() } }
    launch { PaopaoApp.instance.messageReads.refresh() }
    launch {
        val token = PaopaoApp.instance.sessionStore.token()
        // VIP loading is skipped unless a non-blank session token exists.
        if (token.isNullOrBlank()) return@launch
        runCatching { PaopaoApp.instance.vip.load(token) }
    }
}
