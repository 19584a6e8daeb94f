/*
 * Wraps a study view-model refresh in a shared refreshing flag.
 */
package cn.drarozo.paopao.ui.study

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

suspend fun refreshStudyData(
    studyVm: StudyViewModel,
    sid: String,
    refreshing: MutableState<Boolean>,
    loggedIn: State<Boolean>
) {
    refreshing.value = true
    studyVm.refresh(loggedIn.value, sid)
    // Runs only if refresh returns normally, so an exception leaves the flag true.
    refreshing.value = false
}
