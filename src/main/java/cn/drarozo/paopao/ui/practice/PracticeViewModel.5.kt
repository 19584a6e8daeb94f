package cn.drarozo.paopao.ui.practice

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.drarozo.paopao.data.ContinuePracticeStore
import cn.drarozo.paopao.data.ContinueSnapshot
import cn.drarozo.paopao.data.PracticeJudge
import cn.drarozo.paopao.data.SessionStore
import cn.drarozo.paopao.data.SnapshotAnswer
import cn.drarozo.paopao.data.TelemetryRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class PracticeViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    private var isDailyMode = false

    private var pageSecondsAcc = 0

    private val session = SessionStore(application)
    private val continueStore = ContinuePracticeStore(application)
    private val telemetry = TelemetryRepository()
    private val _ui = MutableStateFlow(PracticeUiState())
    private var mode: String = ""
    private var subjectId: String = ""
    private var chapterId: String = ""
    private var paperId: String = ""

    // Seconds spent on each question, keyed by question id.
    private val questionSeconds = mutableMapOf<String, Int>()

    private fun recordShortVerdictIfNeeded(questionId: String, entry: AiJudgeUi) {
        val correct = entry.correct ?: return
        // In paper mode only practice papers record verdicts here; a verdict with no correctness
        // value is skipped.
        if (paperMode && !practicePaperMode) return
        val s = _ui.value
        val idx = s.questions.indexOfFirst { it.id == questionId }
        if (idx < 0) return
        val q = s.questions[idx]
        if (PracticeJudge.normalizeType(q.type) != "SHORT") return
        // Nothing is recorded when the question has no answer slot.
        val slot = s.answerMap[idx] ?: return
        recordPracticeAnswer(
            questionId, correct,
            PracticeJudge.userAnswerText(q.type, slot.fill, slot.selected, slot.judgeVal), q,
        )
    }

    private fun startTimer() {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (isActive) {
                val s = _ui.value
                // The loop ends for good once the paper is handed in, a summary exists or
                // questions are still loading; startTimer must be called again to resume.
                if (s.paperSubmitted || s.loading || s.summary != null) return@launch
                delay(1000)
                _ui.update { st ->
                    if (st.paperSubmitted || st.summary != null || (st.paused && canPause)) {
                        st
                    } else {
                        val remain = (st.remainSec - 1).coerceAtLeast(0)
                        val elapsed = st.elapsedSec + 1
                        if (remain <= 0) {
                            st.copy(remainSec = 0, elapsedSec = elapsed)
                        } else {
                            st.copy(remainSec = remain, elapsedSec = elapsed)
                        }
                    }
                }
                // Time is up: hand in the paper even if some answers are empty.
                if (_ui.value.remainSec <= 0 && !_ui.value.paperSubmitted) {
                    submitPaper(true)
                    return@launch
                }
            }
        }
    }

    private fun startStudyTick() {
        studyTickJob?.cancel()
        studyTickJob = viewModelScope.launch {
            while (isActive) {
                val s = _ui.value
                if (s.loading) return@launch
                delay(1000)
                val now = System.currentTimeMillis()
                // Cap a single step so long gaps (e.g. app in background) are not counted fully.
                val delta = ((now - studyLastTickAt) / 1000L).toInt().coerceIn(0, 90)
                // Advanced on every pass, even when delta is zero, so the next step is measured
                // from this tick.
                studyLastTickAt = now
                if (delta > 0) {
                    pageSecondsAcc += delta
                    val qid = s.questions.getOrNull(s.index)?.id
                    if (qid != null) {
                        questionSeconds[qid] = (questionSeconds[qid] ?: 0) + delta
                    }
                    // Study time is sent in batches of at least 60 seconds; smaller remainders
                    // wait for the next flush.
                    if (pageSecondsAcc >= 60) flushStudyTime()
                }
            }
        }
    }

    fun flushStudyTime() {
        val sec = pageSecondsAcc
        if (sec <= 0) return
        // The accumulator is reset before the upload, so a failed upload drops those seconds
        // instead of resending them.
        pageSecondsAcc = 0
        val sid = subjectId
        viewModelScope.launch {
            // Without a login token or a subject id the batch is dropped, not kept for later.
            if (session.token().isNullOrBlank() || sid.isBlank()) return@launch
            runCatching { telemetry.studyTime(sid, sec) }
        }
    }

    fun saveSnapshot() {
        // 每日一练不写入「继续做题」
        if (isDailyMode) return
        val m = when {
            mode.equals("paper", true) -> "paper"
            chapterId.isNotBlank() -> "chapter"
            else -> "subject"
        }
        // Random, wrong-question and favourite sessions are never saved for resuming.
        if (mode.equals("random", true) || mode.equals("wrong", true) ||
            mode.equals("fav", true)
        ) return
        val s = _ui.value
        // Only a session still in progress with questions is saved; a finished or loading one is
        // left as it was.
        if (s.loading || s.paperSubmitted || s.summary != null || s.questions.isEmpty()) return
        val snap = ContinueSnapshot(
            m,
            subjectId,
            System.currentTimeMillis(),
            subjectId,
            "",
            chapterId,
            "",
            paperId,
            s.paperTitle,
            s.examMode,
            asExam,
            s.index,
            s.questions.getOrNull(s.index)?.id ?: "",
            s.answerMap.filterValues { it.answered }.keys.sorted(),
            s.answerMap.filterValues { it.answered }.map { (idx, slot) ->
                SnapshotAnswer(
                    idx, s.questions.getOrNull(idx)?.id ?: "", slot.selected, slot.judgeVal,
                    slot.fill, slot.correct, slot.revealed,
                )
            },
            s.elapsedSec,
        )
        continueStore.save(snap)
        // Each save restarts a 1.5 second wait, so quick saves in a row send a single progress
        // report.
        scheduleProgressReport()
    }

    fun clearSnapshot() {
        // The pending report is cancelled first so it does not run after the snapshot is cleared.
        cancelProgressReport()
        continueStore.clear()
    }

    fun progressMode(): String = if (timedExam) "exam" else "paper"

    private var progressJob: Job? = null

    private fun scheduleProgressReport() {
        // Progress is reported only in paper mode.
        if (!paperMode) return
        progressJob?.cancel()
        progressJob = viewModelScope.launch {
            delay(1500)
            reportProgress()
        }
    }

    private var timerJob: Job? = null
    private var studyTickJob: Job? = null
    private var studyLastTickAt: Long = 0L
    private var timedExam = false
    private var asExam = false
}
