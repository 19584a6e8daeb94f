/*
 * Shows a snackbar confirming the account was copied, suspending until dismissed.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.material3.SnackbarHostState

internal suspend fun copyAccountNotice(snack: SnackbarHostState) {
    snack.showSnackbar("账号已复制")
}
