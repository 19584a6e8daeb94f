package cn.drarozo.paopao.ui.mine

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.drarozo.paopao.data.CheckinStore

internal suspend fun checkinAndClearBusy(
    store: CheckinStore,
    token: State<String>,
    busy: MutableState<Boolean>
) {
    store.checkin(token.value)
    // Runs only if checkin returns normally; an exception leaves busy true.
    busy.value = false
}
