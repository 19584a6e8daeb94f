package cn.drarozo.paopao.ui

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

private fun navigateAfterLogin(
    sessionVm: SessionViewModel,
    nav: NavHostController,
    loggedIn: State<Boolean>,
) {
    // The pending route is left in place until the user is logged in, so it survives a call made
    // before login completes.
    if (loggedIn.value) {
        val s = sessionVm.consumePendingAfterLogin()
        // A blank route is dropped instead of navigated to.
        if (!s.isNullOrBlank()) {
            nav.navigate(s)
        }
    }
}
