/*
 * Shows a snackbar prompting the user to pick a question bank, and suspends until it is dismissed
 * or acted on.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

/** 未选题库时的提示；点击「去选择」后回调 onOpenBanks。 */
suspend fun openCurrentBank(snack: SnackbarHostState, onOpenBanks: () -> Unit) {
    val result = snack.showSnackbar(message = "请先选择题库", actionLabel = "去选择")
    // Dismissal or timeout does nothing.
    if (result == SnackbarResult.ActionPerformed) onOpenBanks()
}
