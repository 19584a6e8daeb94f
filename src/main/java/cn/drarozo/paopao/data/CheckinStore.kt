/*
 * Keeps the current check-in month and a loading flag as observable state, and wraps the
 * repository's check-in and makeup calls. load fills month through repo.checkins; checkin and
 * makeup read a streak from the JSON reply, reload the month, and turn ApiException codes into
 * sealed outcomes. checkedDays reads whatever month was last loaded.
 */
package cn.drarozo.paopao.data

import cn.drarozo.paopao.PaopaoApp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class CheckinStore(private val repo: MeRepository = PaopaoApp.instance.me) {
    private val _month = MutableStateFlow<CheckinMonth?>(null)
    val month: StateFlow<CheckinMonth?> = _month.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    suspend fun load(month: String? = null, token: String?) {
        // A null or blank token returns without touching either flow, so the previous month stays
        // visible.
        if (token.isNullOrBlank()) return
        _isLoading.value = true
        // Other failures are swallowed, but cancellation must propagate; isLoading is reset either way.
        try {
            // A null month is sent to the repository as an empty string.
            runCatching { repo.checkins(month.orEmpty()) }.onSuccess { _month.value = it }.onFailure { if (it is CancellationException) throw it }
        } finally {
            _isLoading.value = false
        }
    }

    sealed interface CheckinOutcome { data class Done(val streak: Int) : CheckinOutcome; data object AlreadyChecked : CheckinOutcome; data class GoalNotReached(val message: String) : CheckinOutcome; data class Failed(val message: String) : CheckinOutcome }
    /**
     * Only ApiException is mapped; other exceptions propagate to the caller. A 409 reloads the
     * month and yields AlreadyChecked, and is tested before the business code.
     */
    suspend fun checkin(token: String?): CheckinOutcome = try {
        val data = repo.checkin()
        // A missing or non-numeric streak gives 0, e.g. {"streak":"7"} gives 7.
        val s = (((data as? JsonObject)?.get("streak") as? JsonPrimitive)?.content?.toIntOrNull() ?: 0)
        load(token = token)
        CheckinOutcome.Done(s)
    } catch (err: ApiException) { if (err.code == 409) { load(token = token); CheckinOutcome.AlreadyChecked } else if (err.businessCode == "GOAL_NOT_REACHED") CheckinOutcome.GoalNotReached(err.message ?: "今日做题数未达每日目标") else CheckinOutcome.Failed(err.message ?: "打卡失败") }

    sealed interface MakeupOutcome { data class Done(val streak: Int) : MakeupOutcome; data object AlreadyChecked : MakeupOutcome; data object NoCard : MakeupOutcome; data class Failed(val message: String) : MakeupOutcome }
    /**
     * A 409 yields AlreadyChecked without a reload, and a 403 counts as NoCard even without the
     * NO_CARD code.
     */
    suspend fun makeup(day: String, token: String?): MakeupOutcome = try {
        val data = repo.checkinMakeup(day)
        val s = (((data as? JsonObject)?.get("streak") as? JsonPrimitive)?.content?.toIntOrNull() ?: 0)
        load(token = token)
        MakeupOutcome.Done(s)
    } catch (err: ApiException) { if (err.code == 409) MakeupOutcome.AlreadyChecked else if (err.businessCode == "NO_CARD" || err.code == 403) MakeupOutcome.NoCard else MakeupOutcome.Failed(err.message ?: "补签失败") }

    /**
     * Returns an empty set before any successful load.
     */
    fun checkedDays(): Set<String> = _month.value?.days?.map { it.day }?.toSet().orEmpty()
}
