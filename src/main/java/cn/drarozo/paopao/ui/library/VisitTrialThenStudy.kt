/*
 * Opens a question bank for study, first recording a trial visit when a logged-in user does not
 * own it.
 */
package cn.drarozo.paopao.ui.library

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.SubjectDto

internal suspend fun visitTrialThenStudy(
  onGoStudy: (String) -> Unit,
  bankId: String,
  owned: MutableState<Boolean>,
  loggedIn: State<Boolean>,
  dto: SubjectDto,
  snack: SnackbarHostState,
) {
  // Owners and guests skip the trial record and go straight to study.
  if (owned.value || !loggedIn.value) {
    onGoStudy(bankId)
    return
  }
  // A failed trial record is only reported; navigation still proceeds.
  runCatching { PaopaoApp.instance.banks.visitTrial(dto.id) }
    .onFailure { snack.showSnackbar(it.message ?: "体验记录失败") }
  onGoStudy(bankId)
}
