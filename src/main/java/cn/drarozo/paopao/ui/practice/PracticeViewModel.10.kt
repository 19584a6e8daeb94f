package cn.drarozo.paopao.ui.practice

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.drarozo.paopao.data.PracticeJudge
import cn.drarozo.paopao.data.SubmitRecords
import cn.drarozo.paopao.data.UserSettings
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PracticeViewModel(application: Application) : AndroidViewModel(application) {

    private val practice = RepoProvider.container.practiceRepository
    private val session = RepoProvider.container.sessionStore
    private val userSettings = RepoProvider.container.userSettingsStore
    private val _ui = MutableStateFlow(PracticeUiState())
    val ui: StateFlow<PracticeUiState> = _ui
    val practiceSettings: StateFlow<UserSettings> = userSettings.settings

    private var favIds = emptySet<String>()
    private var timerJob: Job? = null
    private var timedExam = false
    private val shownAt = mutableMapOf<String, Long>()

    fun finishPractice() {
        val cur = _ui.value.summary
        // A summary already exists, so the paper was finished once; a second call does nothing.
        if (cur != null) return
        persistCurrentDraft()
        val prev = _ui.value
        val answers = prev.answerMap
        val anyAnswered = answers.values.any { it.answered }
        if (!anyAnswered) {
            // Nothing answered: the error is shown and the paper stays open, with no timer
            // cancelled and no snapshot cleared.
            _ui.update { it.copy(error = "请先作答再完成") }
            return
        }
        // In paper mode the question on screen has no recorded answer yet, so it is saved here
        // before the summary; short-answer questions are left out of this record.
        if (practicePaperMode) {
            val q = prev.questions.getOrNull(prev.index)
            val a = answers[prev.index]
            if (q != null && a?.answered == true && a.correct != null &&
                PracticeJudge.normalizeType(q.type) != "SHORT"
            ) {
                recordPracticeAnswer(q.id, a.correct, PracticeJudge.userAnswerText(q.type, a.fill, a.selected, a.judgeVal), q)
            }
        }
        timerJob?.cancel()
        val summary = buildSummary(answers)
        flushStudyTime()
        clearSnapshot()
        // Every slot is forced to instant so the review shows each verdict, whatever the reveal
        // setting.
        val locked = answers.mapValues { it.value.copy(instant = true) }
        _ui.update {
            it.copy(
                revealed = true, error = null, submitted = true,
                answerMap = locked, sheetOpen = false, summary = summary,
            )
        }
    }

    private fun buildSummary(answers: Map<Int, AnswerSlot>): SubmitSummary {
        val ui = _ui.value
        val questions = ui.questions
        // One verdict per question, in question order; SubmitRecords.pick weighs the local result
        // against the AI judgement for the same id.
        val rowResults =
            questions.mapIndexed { i, q ->
                val a = answers[i]
                SubmitRecords.pick(
                    SubmitRecords.Row(
                        id = q.id,
                        type = q.type,
                        answered = a?.answered == true,
                        ok = a?.correct,
                        user =
                            if (a?.answered == true) PracticeJudge.userAnswerText(q.type, a.fill, a.selected, a.judgeVal) else "",
                        aiOk = ui.aiJudge[q.id]?.correct,
                    ),
                )?.isCorrect
            }
        val items = questions.mapIndexed { i, q ->
            val a = answers[i]
            val answered = a?.answered == true
            ResultItem(
                index = i,
                q = q,
                user = if (answered) PracticeJudge.userAnswerText(q.type, a!!.fill, a.selected, a.judgeVal) else "",
                correct = q.answer ?: "",
                answered = answered,
                ok = rowResults[i] == true,
            )
        }
        // A question whose picked record has no verdict (null) lands in neither the correct nor
        // the wrong list, though it may still count as answered.
        val correctList = items.filterIndexed { i, _ -> rowResults[i] == true }
        val wrongList = items.filterIndexed { i, _ -> rowResults[i] == false }
        // Skipped counts by answered state, not by verdict, so it is independent of the correct
        // and wrong lists.
        val skippedList = items.filter { !it.answered }
        val total = items.size
        // Percentage of all questions, unanswered ones included, rounded to nearest; e.g. 7
        // correct of 9 gives round(77.78) = 78. An empty paper yields 0 instead of dividing by
        // zero.
        val scoreRate = if (total == 0) 0 else Math.round((correctList.size * 100f) / total)
        return SubmitSummary(scoreRate, total, correctList.size, wrongList.size, skippedList.size, correctList, wrongList, skippedList)
    }

    fun retryExam() {
        timerJob?.cancel()
        shownAt.clear()
        // The value is in minutes; a timed exam restarts its countdown at minutes × 60, e.g. 30
        // gives 1800 seconds. An untimed run counts up from 0.
        val secs = _ui.value.durationMinutes
        _ui.update {
            it.copy(
                index = 0, selected = emptySet(), judgeVal = null, fill = "", revealed = false,
                lastCorrect = null, error = null,
                elapsedSeconds = if (timedExam) secs * 60 else 0, wrongCount = 0, submitted = false,
                answerMap = emptyMap(), summary = null,
            )
        }
        // Only the first question is timestamped again, because the index returns to 0.
        _ui.value.questions.firstOrNull()?.id?.let { shownAt[it] = System.currentTimeMillis() }
        if (timedExam) {
            startTimer()
        }
    }

    fun toggleFavorite() {
        val state = _ui.value
        val q = state.questions.getOrNull(state.index) ?: return
        toggleFavoriteAt(q.id)
    }

    fun toggleFavoriteAt(questionId: String) {
        // The target state is read before the call, so two quick taps both aim at the same value.
        val on = !favIds.contains(questionId)
        viewModelScope.launch {
            runCatching { practice.toggleFavorite(questionId, on) }
                .onSuccess {
                    // The local set changes only after the repository call succeeds, so a failure
                    // leaves the star as it was.
                    favIds = if (on) favIds + questionId else favIds - questionId
                    val curQ = _ui.value.questions.getOrNull(_ui.value.index)?.id
                    _ui.update { it.copy(favIds = favIds, favored = if (curQ == questionId) on else it.favored) }
                }
                .onFailure { e -> _ui.update { it.copy(error = e.message ?: "收藏失败") } }
        }
    }

    fun setSheetOpen(open: Boolean) {
        // Opening jumps to the page holding the current question; closing keeps the page.
        _ui.update { it.copy(sheetOpen = open, sheetPage = if (open) (it.index / SHEET_PAGE_SIZE) else it.sheetPage) }
    }

    fun setSheetPage(page: Int) {
        _ui.update { it.copy(sheetPage = page) }
    }

    fun setSettingsOpen(open: Boolean) {
        _ui.update { it.copy(settingsOpen = open) }
    }

    fun updatePracticeSetting(mutate: (UserSettings) -> Unit) {
        viewModelScope.launch {
            // Settings are saved first, and the screen flags are then re-read from the stored
            // settings.
            userSettings.update(session.token(), mutate)
            applyPracticePrefs()
        }
    }

    private fun applyPracticePrefs() {
        val s = userSettings.settings.value.practice
        _ui.update {
            it.copy(
                instantReveal = s.instantReveal,
                autoNext = s.autoNext,
                uiScale = when (s.fontSize) {
                    "sm" -> 0.92f
                    "lg" -> 1.15f
                    else -> 1f
                },
            )
        }
    }

    fun setReportOpen(open: Boolean) {
        // Opening or closing clears the last report status, so a result from an earlier report is
        // not shown again.
        _ui.update { it.copy(reportOpen = open, reportStatus = null) }
    }

    companion object {
        private const val SHEET_PAGE_SIZE = 50
    }
}
