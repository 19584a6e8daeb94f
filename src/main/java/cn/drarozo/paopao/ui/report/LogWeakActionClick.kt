/*
 * Posts a report.weak_action_click event with the active subject, the current range and the
 * clicked item's key.
 */
package cn.drarozo.paopao.ui.report

import androidx.compose.runtime.MutableState

import cn.drarozo.paopao.PaopaoApp

internal suspend fun logWeakActionClick(
    item: WeakItem,
    activeSubjectId: MutableState<String>,
    range: MutableState<String>
) {
    val app = PaopaoApp.instance
    // Unlike switchRange, this call has no runCatching, so failures reach the caller.
    app.report.postEvent(activeSubjectId.readActiveSubjectId(), "report.weak_action_click", range.readRange(), item.key)
}
