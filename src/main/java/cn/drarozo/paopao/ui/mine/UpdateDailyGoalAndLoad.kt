package cn.drarozo.paopao.ui.mine

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.CheckinStore

import java.time.YearMonth

internal suspend fun updateDailyGoalAndLoad(
    store: CheckinStore,
    token: State<String>,
    v: Int,
    showMonth: MutableState<YearMonth>
) {
    PaopaoApp.instance.userSettings.updateImmediate(token.value) { it.dailyGoal = v }
    // Reload starts only after updateImmediate returns; YearMonth.toString() gives the yyyy-MM
    // month key.
    store.load(showMonth.value.toString(), token.value)
}
