/*
 * Returns a route callback that runs navigation in a coroutine tied to the composition and calls
 * the latest onNavigate.
 */
package cn.drarozo.paopao.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.launch

/**
 * 导航回调包装：在组合绑定的协程作用域（离开组合自动取消）中执行导航，
 * 并始终调用最新的 onNavigate。
 */
@Composable
fun rememberSafeNavigate(onNavigate: (String) -> Unit): (String) -> Unit {
    val scope = rememberCoroutineScope()
    // Read when each coroutine runs, so it uses the onNavigate current at that moment.
    val uState = rememberUpdatedState(onNavigate)
    return { route -> scope.launch { uState.value(route) } }
}
