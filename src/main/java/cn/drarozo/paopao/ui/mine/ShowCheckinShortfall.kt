/*
 * Snackbar saying make-up cards ran out and members get one monthly.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCheckinShortfall(snack: SnackbarHostState) {
    snack.showSnackbar("补签卡不足：会员每月获赠 1 张")
}
