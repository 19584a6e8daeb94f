/*
 * Shows a snackbar confirming the user ID was copied, suspending until it is dismissed.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.material3.SnackbarHostState

suspend fun copyIdSnackbar(snack: SnackbarHostState) {
    snack.showSnackbar("用户 ID 已复制")
}
