package cn.drarozo.paopao.ui.mine

import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.CheckinStore

/**
 * Saves the daily goal at once (not debounced); the caller reloads the shown month afterwards so
 * the progress bar and hint reflect the new goal.
 */
internal suspend fun CheckinStore.setGoal(goal: Int, token: String?) {
    PaopaoApp.instance.userSettings.updateImmediate(token) { it.dailyGoal = goal }
}
