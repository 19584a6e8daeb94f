package cn.drarozo.paopao.ui.practice

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.drarozo.paopao.data.PracticeJudge
import cn.drarozo.paopao.data.PracticeRepository
import cn.drarozo.paopao.data.SessionStore
import cn.drarozo.paopao.data.SubmitRecords
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PracticeViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    private val session = SessionStore(application)
    private val practice = PracticeRepository()

    private val _ui = MutableStateFlow(PracticeUiState())
    val ui: StateFlow<PracticeUiState> = _ui

    private var subjectId = ""
    private var paperId = ""
    private var timedExam = false
    private var timerJob: Job? = null
    private var progressJob: Job? = null

    private var sessionStartAt = 0L

    private var readingMode = false

    // 作答写入 Job，完成练习和交卷前等待其结束
    private val pendingAnswerWrites = mutableListOf<Job>()

    /** 章节练习完成：等待作答写入，清空快照，提示完成。 */
    private fun finishChapterPaper() {
        viewModelScope.launch {
            // 先等作答写入完成
            pendingAnswerWrites.joinAll()
            clearSnapshot()
            flushStudyTime()
            _ui.update {
                it.copy(
                    error = "本组练习已完成",
                    finished = true
                )
            }
        }
    }

    fun prev() { val i = _ui.value.index; if (i > 0) goTo(i - 1) }

    /** 交卷：结算当前题、补判主观题、上传记录并生成成绩。 */
    fun submitPaper(allowEmpty: Boolean = false) {
        val current = _ui.value
        // A second call while an upload is running, or after a summary exists, returns here, so
        // the paper is never submitted twice.
        if (current.submitting || current.summary != null) return
        val q = current.questions.getOrNull(current.index)
        var finalMap = current.answerMap
        // The question on screen may hold an answer that was never committed to answerMap; it is
        // judged and folded in here so it counts in the submission. Reading mode skips this.
        if (!readingMode && q != null && PracticeJudge.isAnswered(q.type, current.fill, current.selected, current.judgeVal)) {
            val cur = AnswerSlot(
                answered = true,
                correct = PracticeJudge.judge(q.type, q.answer, current.fill, current.selected, current.judgeVal),
                selected = current.selected, judgeVal = current.judgeVal, fill = current.fill, committed = true
            )
            finalMap = finalMap + (current.index to cur)
        }
        val answeredCount = indices@ run {
            var n = 0
            for (i in current.questions.indices) {
                val slot = finalMap[i]
                // The current-index check repeats the on-screen answer test, so an answered
                // current question counts even when its slot is missing or unanswered.
                if (slot?.answered == true || (i == current.index && q != null && PracticeJudge.isAnswered(q.type, current.fill, current.selected, current.judgeVal))) n++
            }
            n
        }
        // With allowEmpty false, a paper with nothing answered is refused and the timers keep
        // running.
        if (!allowEmpty && answeredCount == 0) {
            _ui.update { it.copy(error = "请先作答再交卷") }
            return
        }

        // Timers stop before the coroutine starts, so elapsed time and progress stop changing
        // while the upload is pending.
        timerJob?.cancel(); progressJob?.cancel()

        val answerMap = finalMap
        viewModelScope.launch {
            _ui.update { it.copy(error = "交卷中…", submitting = true, answerMap = answerMap) }
            val token = session.token()
            // 交卷时补判未结算的主观题
            judgePendingSubjectiveAtSubmit(token, answerMap)
            // State is read again after subjective judging, so aiJudge holds the results that
            // judging just produced.
            val state = _ui.value
            // 构建提交结果行
            val rows = state.questions.mapIndexed { i, dtoQ ->
                val slot = answerMap[i]
                // A question with no slot is sent with an empty answer text and answered set to
                // false.
                val userAnswer = if (slot != null) PracticeJudge.userAnswerText(dtoQ.type, slot.fill, slot.selected, slot.judgeVal) else ""
                val ai = state.aiJudge[dtoQ.id]
                SubmitRecords.Row(
                    questionId = dtoQ.id,
                    type = dtoQ.type,
                    answered = slot != null && slot.answered,
                    correct = slot?.correct,
                    userAnswer = userAnswer,
                    aiCorrect = ai?.correct
                )
            }
            val records = SubmitRecords.build(rows)
            // 练习模式：当前题作答有变化时记录作答（简答题除外）
            val prev0 = current.answerMap[current.index]
            val cur0 = answerMap[current.index]
            // Only a new answer, or one whose text differs from the committed slot, is recorded
            // again. This keeps an unchanged answer from being written twice.
            val userAnsChanged = q != null && cur0 != null && (prev0 == null || !prev0.answered ||
                PracticeJudge.userAnswerText(q.type, prev0.fill, prev0.selected, prev0.judgeVal) !=
                PracticeJudge.userAnswerText(q.type, cur0.fill, cur0.selected, cur0.judgeVal))
            if (getPracticePaperMode() && q != null && !readingMode && userAnsChanged) {
                val slot = answerMap[current.index]
                val judged = slot?.correct
                // Short-answer questions and slots with no verdict are not recorded here.
                if (slot != null && judged != null && PracticeJudge.normalizeType(q.type) != "SHORT") {
                    recordPracticeAnswer(
                        q.id, judged,
                        PracticeJudge.userAnswerText(q.type, slot.fill, slot.selected, slot.judgeVal), q
                    )
                }
            }
            // 练习模式：交卷前等待作答写入完成
            if (getPracticePaperMode()) pendingAnswerWrites.joinAll()
            // 计时考试：上传作答记录
            if (timedExam && subjectId.isNotBlank() && !token.isNullOrBlank()) {
                val subm = _ui.value
                val mode = if (subm.examMode == "REAL") "REAL" else "MOCK"
                // When the timer never ticked (elapsedSec is 0), elapsed time falls back to
                // wall-clock seconds since sessionStartAt; 90500 ms gives 90.
                val elapsed = subm.elapsedSec.takeIf { it > 0 } ?: ((System.currentTimeMillis() - sessionStartAt) / 1000L).toInt()
                val result = runCatching {
                    practice.submitRecords(subjectId, records, mode, elapsed, current.questions.size, paperId)
                }
                val e = result.exceptionOrNull()
                // On upload failure, submitting is cleared so the user can retry. The snapshot and
                // answers are kept, since clearing happens only after success.
                if (e != null) {
                    _ui.update { it.copy(error = e.message ?: "交卷失败", submitting = false) }
                    return@launch
                }
            }
            val summary = buildSummary(answerMap)
            flushStudyTime()
            clearSnapshot()
            // Every slot is marked committed so the result view treats all answers as final.
            _ui.update { it.copy(submitted = true, error = null, finished = true, submitting = false,
                answerMap = answerMap.mapValues { (_, s) -> s.copy(committed = true) }, paused = false, summary = summary) }
        }
    }
}
