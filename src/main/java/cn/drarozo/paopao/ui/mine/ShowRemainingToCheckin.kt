/*
 * Snackbar stating how many more questions `need` are required before check-in.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.material3.SnackbarHostState

internal suspend fun showRemainingToast(snack: SnackbarHostState, need: Int) {
    snack.showSnackbar("还差 $need 道题就可以打卡")
}
