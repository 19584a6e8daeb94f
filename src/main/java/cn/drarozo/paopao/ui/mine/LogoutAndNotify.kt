/*
 * Awaits logout first, so onLoggedOut never runs if logout throws.
 */
package cn.drarozo.paopao.ui.mine

import cn.drarozo.paopao.PaopaoApp

/** 调用 auth.logout 后通知宿主侧。 */
suspend fun logoutAndNotify(onLoggedOut: () -> Unit) {
    PaopaoApp.instance.auth.logout()
    onLoggedOut()
}
