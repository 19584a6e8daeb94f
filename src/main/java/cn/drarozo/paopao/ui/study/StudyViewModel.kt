/*
 * Builds the study tab's screen state by fetching the bank list, subject catalog, community feed,
 * weekly report and check-in streak, then folding them into one StudyUiState published through a
 * StateFlow. The load, refresh and retry calls all funnel into loadOnce, and each cancels the
 * previous load job before starting a new one. The refresh call also suspends until its load ends.
 * The beginSwitch call clears the stored exam id and the visible bank before reloading with no
 * bank. Report JSON is read through parseStats and inline lookups that fall back between the
 * "progress" and "headline" objects.
 */
package cn.drarozo.paopao.ui.study

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.drarozo.paopao.PaopaoApp
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/** 学习 tab VM。 */
class StudyViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Every dependency comes from the PaopaoApp application object, so the cast throws
     * ClassCastException if the view model is created with any other Application class.
     */
    private val banksRepo = (app as PaopaoApp).banks
    private val catalog = (app as PaopaoApp).catalog
    private val report = (app as PaopaoApp).report
    private val session = (app as PaopaoApp).sessionStore
    private val checkins = (app as PaopaoApp).checkins

    private val _ui = MutableStateFlow(StudyUiState())
    val ui: StateFlow<StudyUiState> = _ui.asStateFlow()

    /**
     * Holds the latest load coroutine so that load and refresh can cancel it; the coroutine
     * launched by beginSwitch is not stored here.
     */
    private var loadJob: Job? = null

    fun load(loggedIn: Boolean, bankId: String?) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch { loadOnce(loggedIn, bankId) }
    }

    suspend fun refresh(loggedIn: Boolean, bankId: String?) {
        loadJob?.cancel()
        // Launching in viewModelScope instead of running inline keeps this load cancellable by a
        // later load call; join makes refresh return only once that load has finished or been
        // cancelled.
        viewModelScope.launch { loadOnce(loggedIn, bankId) }.also { loadJob = it }.join()
    }

    private suspend fun loadOnce(loggedIn: Boolean, bankId: String?) {
        try {
            val prev = _ui.value
            // When the requested bank is already shown without an error, the loading flag is not
            // raised, so content stays visible during a reload; e.g. with bank "b1" on screen,
            // load(true, "b1") skips the spinner.
            val alreadyShowing = !bankId.isNullOrBlank() &&
                prev.bank?.id == bankId && !prev.loading && prev.error == null
            if (!alreadyShowing) {
                _ui.update { it.copy(loading = true, error = null) }
            }

            // Token and user are read once here so that every later step works from the same
            // session snapshot.
            val tokenSnap = session.token()
            val userSnap = session.user()
            // A failed bank fetch fails the load, so it shows as an error with a retry.
            val banks = if (!loggedIn) emptyList() else banksRepo.list().filter { !it.archived }
            // A catalog failure becomes an empty list, which leaves the subject unmatched and the
            // feed id at "0" below.
            val subjects = runCatching { catalog.subjects() }.getOrElse { emptyList() }

            // Only keep the requested exam id if it is one of the available banks
            val effectiveExamId = bankId?.takeIf { id -> banks.any { it.id == id } }
            // The stored exam id is cleared only when some banks loaded and none matched.
            if (!bankId.isNullOrBlank() && effectiveExamId == null && banks.isNotEmpty()) {
                session.setExamId(null)
            }

            // With no usable bank (logged out, null id, or an id absent from the list), the
            // figures reset to zero and the feed is emptied, but the bank list is still published
            // so one can be chosen.
            if (effectiveExamId.isNullOrBlank()) {
                _ui.update {
                    it.copy(
                        loading = false,
                        bank = null,
                        banks = banks,
                        totalText = "0",
                        accText = "0%",
                        doneText = "0",
                        todayText = "0",
                        doneCount = 0,
                        messages = emptyList(),
                        feedExamId = "0",
                        feedError = null,
                    )
                }
                return
            }
            // This lookup cannot throw, because effectiveExamId is non-null only when banks
            // contains a matching id.
            val bank = banks.first { it.id == effectiveExamId }

            // A subject matches either through the bank's subjectId or through its own
            // contentBankId; with no match, the feed request and feedExamId use "0".
            val subject = subjects.firstOrNull { it.id == bank.subjectId || it.contentBankId == bank.id }
            val examStrId = subject?.examId ?: "0"

            var feedErr: String? = null
            // DIY banks and logged-out users get an empty feed without a request being made.
            val feedPosts = if (!loggedIn || bank.isDiy) emptyList() else
                try {
                    catalog.communityFeed(examStrId)
                } catch (e: CancellationException) {
                    // Rethrowing cancellation stops a superseded load from being recorded as a
                    // feed error.
                    throw e
                } catch (e: Exception) {
                    feedErr = e.message ?: "动态加载失败"
                    emptyList()
                }

            // A failed report becomes null, so the stats fall back to their defaults rather than
            // failing the whole load.
            val repDto = if (!loggedIn) null else runCatching { report.report(effectiveExamId, "week") }.getOrNull()
            val (totalText, accText, doneText, todayText, doneCount) = parseStats(repDto)
            val progress = repDto?.get("progress") as? JsonObject
            val headline = repDto?.get("headline") as? JsonObject
            // This reads lifetimeTotal, while doneCount from parseStats prefers
            // progress.doneCount, so the two hero figures can differ.
            val possessed = (progress?.get("lifetimeTotal") as? JsonPrimitive)?.intOrNull ?: 0
            val bankTotal = (progress?.get("subjectTotal") as? JsonPrimitive)?.intOrNull ?: 0
            val possessedDisplay = if (bankTotal > 0) "$possessed/$bankTotal" else possessed.toString()
            val accuracyRaw = (progress?.get("lifetimeAccuracy") as? JsonPrimitive)?.doubleOrNull
            // Accuracy is shown only from 20 answered questions upward; e.g. possessed 15 gives
            // "—", while possessed 40 with 87.6 gives "88%".
            val accuracyDisplay = when {
                possessed == 0 -> "—"
                possessed < 20 -> "—"
                accuracyRaw != null -> "${accuracyRaw.roundToInt()}%"
                else -> "—"
            }
            val totalDisplay = if (bankTotal > 0) "$doneCount/$bankTotal" else doneCount.toString()
            // Today's seconds come from headline first, then from progress, and otherwise default
            // to 0.
            val todaySec = (headline?.get("todaySeconds") as? JsonPrimitive)?.intOrNull
                ?: (progress?.get("todaySeconds") as? JsonPrimitive)?.intOrNull
                ?: 0
            val todayTimeDisplay = formatHeroSeconds(todaySec)

            var checkinDays = 0
            if (loggedIn && !tokenSnap.isNullOrBlank()) {
                // Any check-in load failure is ignored; the streak is then read from the checkins
                // month state, and a missing month gives 0.
                runCatching { checkins.load(token = tokenSnap) }
                checkinDays = checkins.month.value?.streak ?: 0
            }

            val userSettings = PaopaoApp.instance.userSettings
            // A per-user saved exam date takes priority over the bank's own date, and a blank bank
            // date counts as no date.
            val effectiveExamDate = userSettings.examDate(effectiveExamId)
                ?: bank.examDate?.takeIf { it.isNotBlank() }

            // Uses the real name when it is non-blank, otherwise the username, and falls back to
            // "同学" when there is no user.
            val studentName: String = userSnap?.let {
                if (!it.realName.isNullOrBlank()) it.realName else it.username
            } ?: "同学"

            _ui.update {
                it.copy(
                    loading = false,
                    bank = bank,
                    banks = banks,
                    totalText = totalText,
                    accText = accText,
                    doneText = doneText,
                    todayText = todayText,
                    todaySeconds = todaySec,
                    userName = studentName,
                    examDate = effectiveExamDate,
                    checkinStreak = checkinDays,
                    heroTotal = possessedDisplay,
                    heroAccuracy = accuracyDisplay,
                    heroProgress = totalDisplay,
                    heroToday = todayTimeDisplay,
                    doneCount = doneCount,
                    messages = feedPosts,
                    feedExamId = examStrId,
                    feedError = feedErr,
                )
            }
        } catch (e: Throwable) {
            // Cancellation is rethrown so a replaced load ends quietly instead of writing an
            // error; any other failure, including a failed bank list, clears loading and shows the
            // message.
            if (e is CancellationException) throw e
            _ui.update {
                it.copy(
                    loading = false,
                    error = e.message ?: "加载失败",
                )
            }
        }
    }

    fun retry(loggedIn: Boolean, bankId: String?) = load(loggedIn, bankId)

    /** 清空当前考试并重新加载。 */
    fun beginSwitch(loggedIn: Boolean) {
        // Runs in a coroutine because setExamId suspends; load is called only after the stored id
        // and the visible bank are cleared.
        viewModelScope.launch {
            session.setExamId(null)
            _ui.update {
                it.copy(
                    error = null,
                    bank = null,
                    messages = emptyList(),
                    feedExamId = "0",
                    feedError = null,
                )
            }
            load(loggedIn, null)
        }
    }

    companion object {
        /**
         * Examples: 3725 gives "1小时2分", 3600 gives "1小时", 125 gives "2分", 45 gives "45秒", and
         * negative input clamps to "0秒".
         */
        private fun formatHeroSeconds(sec: Int): String {
            val s = max(sec, 0)
            if (s >= 3600) {
                val h = s / 3600
                val m = (s % 3600) / 60
                return if (m > 0) "${h}小时${m}分" else "${h}小时"
            } else if (s >= 60) {
                val m = s / 60
                return "${m}分"
            }
            return "${s}秒"
        }

        /**
         * A null report yields zero defaults. The count falls back from doneCount to lifetimeTotal
         * to headline.totalQuestions; e.g. doneCount 30, subjectTotal 200 and accuracy 72.4 give
         * ("30", "72%", "30/200", todayTotal, 30).
         */
        private fun parseStats(d: JsonObject?): Quintuple {
            if (d == null) {
                return Quintuple("0", "0%", "0", "0", 0)
            }
            val headline = d["headline"] as? JsonObject
            val progress = d["progress"] as? JsonObject
            val totalQuestions = ((progress?.get("doneCount") as? JsonPrimitive)?.intOrNull
                ?: (progress?.get("lifetimeTotal") as? JsonPrimitive)?.intOrNull
                ?: (headline?.get("totalQuestions") as? JsonPrimitive)?.intOrNull ?: 0)
            val accuracy = (progress?.get("lifetimeAccuracy") as? JsonPrimitive)?.doubleOrNull
                ?: (headline?.get("accuracy") as? JsonPrimitive)?.doubleOrNull
            val subjectTotal = (progress?.get("subjectTotal") as? JsonPrimitive)?.intOrNull ?: 0
            val todayQ = (progress?.get("todayTotal") as? JsonPrimitive)?.intOrNull ?: 0
            return Quintuple(
                totalQuestions.toString(),
                if (accuracy != null) "${accuracy.roundToInt()}%" else "0%",
                if (subjectTotal > 0) "${totalQuestions}/${subjectTotal}" else "$totalQuestions",
                todayQ.toString(),
                totalQuestions,
            )
        }
    }

}

/** The five parsed report figures, in the order parseStats returns them. */
private data class Quintuple(val totalText: String, val accText: String, val doneText: String, val todayText: String, val doneCount: Int)
