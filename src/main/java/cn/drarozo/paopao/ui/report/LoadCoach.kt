package cn.drarozo.paopao.ui.report

import androidx.compose.runtime.MutableState

import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.ApiException
import cn.drarozo.paopao.data.CoachDto
import kotlinx.coroutines.CancellationException

suspend fun loadCoach(
    coachBusy: MutableState<Boolean>,
    activeSubjectId: MutableState<String>,
    range: MutableState<String>,
    coach: MutableState<CoachDto?>,
    vipRequired: MutableState<Boolean>,
    heatTip: MutableState<String?>
) {
    // Cleared below after a success and after every caught failure other than cancellation.
    coachBusy.setCoachBusy(true)
    try {
        val app = PaopaoApp.instance
        val id = activeSubjectId.readActiveSubjectId()
        val r = range.readRange()
        // On failure the previous coach value is kept.
        coach.setCoach(app.report.coach(id, r))
    } catch (e: Exception) {
        // A cancelled load stops here rather than showing the tip.
        if (e is CancellationException) throw e
        val businessCode = (e as? ApiException)?.businessCode
        // VIP_REQUIRED only raises the flag and shows no tip. Every other failure, including ones
        // that are not ApiException, shows the tip.
        if (businessCode == "VIP_REQUIRED") {
            vipRequired.setVipRequired(true)
        } else {
            heatTip.setHeatTip("学习点评暂不可用")
        }
    }
    coachBusy.setCoachBusy(false)
}
