package cn.drarozo.paopao.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import cn.drarozo.paopao.ui.components.TestEnvBadge

@Composable
fun PaopaoRootContent(model: SessionViewModel) {
    Box(modifier = Modifier.fillMaxSize()) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .semantics(mergeDescendants = false) { testTagsAsResourceId = true },
        ) { surfaceContent(model) }
        // Declared after the Surface so the Box draws the badge on top.
        TestEnvBadge(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(end = 12.dp, top = 8.dp),
        )
    }
}

@Composable
private fun surfaceContent(model: SessionViewModel) {
    val ready by model.ready.collectAsStateWithLifecycle()
    val loggedIn by model.loggedIn.collectAsStateWithLifecycle()

    // Nothing under navigation is composed until ready, so the start destination is never picked
    // from an unsettled login state.
    if (!ready) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator() }
        return
    }

    // A fresh navigation graph is built whenever the login state flips.
    key(loggedIn) {
        val nav = rememberNavController()
        val start = if (loggedIn) "main" else "login"

        // Runs once per key block, after NavHost has set its graph. It navigates only when the
        // current route is on the other side of the login state, so a controller already at its
        // start destination is left alone. List loading and the update check happen only on the
        // login-to-main move.
        LaunchedEffect(loggedIn) {
            val back = nav.currentDestination?.route
            val goingInside = loggedIn && back == "login"
            val goingOutside = !loggedIn && (back in listOf("main", "chat"))
            if (goingInside) {
                nav.navigate("main") {
                    // Removing "login" inclusively keeps Back from returning to it.
                    popUpTo("login") { inclusive = true }
                    launchSingleTop = true
                }
                // 进入主界面后后台加载群/好友列表（不阻塞跳转）
                model.loadFriendsAndGroups()
                // 进入主界面后检查跨端更新
                model.checkForUpdatesAuto()
            } else if (goingOutside) {
                nav.navigate("login") {
                    // Inclusive pop drops "main" and anything above it, such as "chat".
                    popUpTo("main") { inclusive = true }
                    launchSingleTop = true
                }
            }
        }

        NavHost(
            navController = nav,
            startDestination = start,
            builder = { navHostGraph(nav, model, this) }
        )
    }
}
