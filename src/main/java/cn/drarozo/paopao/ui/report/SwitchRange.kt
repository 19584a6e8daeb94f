/*
 * Logs a report.range_switch event for the active subject and the new range, discarding any
 * exception the post throws.
 */
package cn.drarozo.paopao.ui.report

import androidx.compose.runtime.MutableState

import cn.drarozo.paopao.PaopaoApp

internal suspend fun switchRange(
    next: String,
    activeSubjectId: MutableState<String>
) {
    runCatching {
        val app = PaopaoApp.instance
        app.report.postEvent(
            activeSubjectId.readActiveSubjectId(),
            "report.range_switch",
            next
        )
    }
}
