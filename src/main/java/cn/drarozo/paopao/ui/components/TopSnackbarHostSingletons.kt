package cn.drarozo.paopao.ui.components

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable

/**
 * TopSnackbarHost 中不捕获外部变量的可组合 Lambda 的单例持有者。
 */
object TopSnackbarHostSingletons {

    /** TopSnackbarHost 的 snackbar 渲染回调 */
    val snackbar: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(snackbarData = data)
    }
}
