/*
 * Wraps the subject detail load in a loading flag and catches any failure, storing its message, or
 * a generic fallback when it has none, in the error state.
 */
package cn.drarozo.paopao.ui.library

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.drarozo.paopao.data.AuthUser
import cn.drarozo.paopao.data.SubjectDto

internal suspend fun loadSubjectDetailData(
  loading: MutableState<Boolean>,
  error: MutableState<String?>,
  subjectId: String,
  subject: MutableState<SubjectDto?>,
  loggedIn: State<Boolean>,
  user: State<AuthUser?>,
  owned: MutableState<Boolean>,
  canEnterStudy: MutableState<Boolean>,
  priceFen: MutableState<Int?>,
) {
  loading.value = true
  error.value = null
  runCatching {
    loadDetail(subjectId, subject, loggedIn, user, owned, canEnterStudy, priceFen)
  }.onFailure { error.value = it.message ?: "加载失败" }
  // Reached after success or failure, since runCatching absorbs the exception.
  loading.value = false
}
