/*
 * Shows a snackbar saying this subject has no practice content yet.
 */
package cn.drarozo.paopao.ui.library

import androidx.compose.material3.SnackbarHostState

private suspend fun showNoPracticeSnackbar(snack: SnackbarHostState) {
  snack.showSnackbar("该科目暂无练习内容")
}
