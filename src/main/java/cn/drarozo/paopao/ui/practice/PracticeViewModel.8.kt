package cn.drarozo.paopao.ui.practice

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.PracticeJudge
import cn.drarozo.paopao.data.QuestionDto
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PracticeViewModel(app: Application) : AndroidViewModel(app) {
    fun resyncCurrentSlot() {
        // Leaving reading mode first ensures the restored fields show the stored answer for the
        // current index. An empty slot clears them.
        readingMode = false
        val s = _ui.value
        val slot = s.answerMap[s.index]
        _ui.update {
            it.copy(
                selected = slot?.selected ?: emptySet(),
                judgeVal = slot?.judgeVal,
                fill = slot?.fill.orEmpty(),
                revealed = slot?.revealed == true,
                correct = slot?.correct,
            )
        }
    }
    companion object {
        private const val TAG = "PracticeViewModel"
    }

    private val practice = (app as PaopaoApp).practiceRepo
    private val _ui = MutableStateFlow(PracticeUiState())
    private var subjectId: String = ""
    private var allowsReveal = false
    private var readingMode = false
    private val shownAt = mutableMapOf<String, Long>()
    private val questionSeconds = mutableMapOf<String, Int>()

    private val pendingAnswerWrites = mutableListOf<Job>()

    fun jumpTo(index: Int) {
        val questions = _ui.value.questions
        if (index !in questions.indices) return
        // The first visit to each question starts its timer.
        shownAt.getOrPut(questions[index].id) { System.currentTimeMillis() }
        _ui.update {
            it.copy(index = index, previewWrong = false)
        }
        saveSnapshot()
    }

    fun selectOptionAt(index: Int, option: Int, multiple: Boolean) {
        val s0 = _ui.value
        if (s0.paperSubmitted || s0.summary != null) return
        val q = s0.questions.getOrNull(index) ?: return
        val slot = s0.answerMap[index]
        if (slot?.revealed == true) return
        applyAnswerAt(
            index,
            q,
            selected = if (multiple) {
                val cur = slot?.selected ?: emptySet()
                if (option in cur) cur - option else cur + option
            } else {
                setOf(option)
            },
            judgeVal = slot?.judgeVal,
            fill = slot?.fill.orEmpty(),
        )
    }

    fun setJudgeAt(index: Int, value: Int) {
        val s0 = _ui.value
        if (s0.paperSubmitted || s0.summary != null) return
        val q = s0.questions.getOrNull(index) ?: return
        val slot = s0.answerMap[index]
        if (slot?.revealed == true) return
        applyAnswerAt(
            index,
            q,
            selected = slot?.selected ?: emptySet(),
            judgeVal = value,
            fill = slot?.fill.orEmpty(),
        )
    }

    fun setFillAt(index: Int, text: String) {
        val s0 = _ui.value
        if (s0.paperSubmitted || s0.summary != null) return
        // Fill text is stored without judging or saving a snapshot; judging waits for confirmAt or
        // next.
        s0.questions.getOrNull(index) ?: return
        val slot = s0.answerMap[index]
        if (slot?.revealed == true) return
        _ui.update { s ->
            s.copy(
                answerMap = s.answerMap + (index to (slot ?: AnswerSlot()).copy(fill = text)),
            )
        }
    }

    fun confirmAt(index: Int) {
        val s0 = _ui.value
        if (s0.paperSubmitted || s0.summary != null) return
        val q = s0.questions.getOrNull(index) ?: return
        // There must already be a slot with input; confirming an untouched question does nothing.
        val slot = s0.answerMap[index] ?: return
        if (slot.revealed) return
        // Confirming sets explicitConfirm, which in practice mode forces a reveal even for
        // MULTIPLE.
        val done = PracticeJudge.isAnswered(
            q.type,
            slot.fill,
            slot.selected,
            slot.judgeVal,
        )
        if (!done) {
            _ui.update { it.copy(error = "请先作答") }
            return
        }
        applyAnswerAt(
            index,
            q,
            slot.selected,
            slot.judgeVal,
            slot.fill,
            explicitConfirm = true,
        )
    }

    fun revealAt(index: Int) {
        val s0 = _ui.value
        val slot0 = s0.answerMap[index] ?: return
        if (!slot0.answered || slot0.revealed) return
        val q0 = s0.questions.getOrNull(index)
        // The map is rebuilt from the snapshot s0, not from the current value inside update, so
        // answers written concurrently between the read and the update would be lost.
        _ui.update {
            it.copy(
                answerMap = s0.answerMap + (index to slot0.copy(revealed = true)),
            )
        }
        // Only FILL and SHORT answers with non-blank text are sent for AI judging after a manual
        // reveal.
        if (q0 != null && PracticeJudge.normalizeType(q0.type) in setOf("FILL", "SHORT") &&
            slot0.fill.isNotBlank()
        ) {
            runAiJudge(q0.id, slot0.fill)
        }
        saveSnapshot()
    }

    private fun applyAnswerAt(
        index: Int,
        q: QuestionDto,
        selected: Set<Int>,
        judgeVal: Int?,
        fill: String,
        explicitConfirm: Boolean = false,
    ) {
        val prevSlot = _ui.value.answerMap[index]
        // An incomplete answer is stored without changing answered, correct or revealed, so
        // partial input is kept but never judged.
        if (!PracticeJudge.isAnswered(q.type, fill, selected, judgeVal)) {
            _ui.update { s ->
                s.copy(
                    answerMap = s.answerMap + (index to (prevSlot ?: AnswerSlot()).copy(
                        selected = selected,
                        judgeVal = judgeVal,
                        fill = fill,
                    )),
                )
            }
            return
        }
        val t = PracticeJudge.normalizeType(q.type)
        val correct = PracticeJudge.judge(q.type, q.answer, fill, selected, judgeVal)
        val formatted = PracticeJudge.userAnswerText(q.type, fill, selected, judgeVal)
        val s = _ui.value
        // 试卷：交卷后或允许查看时公布；练习：即刻解析（多选除外）、已交卷或手动确认时公布
        val reveal = if (paperMode) {
            s.paperSubmitted || allowsReveal
        } else {
            (s.instantRevealPref &&
                t != "MULTIPLE") ||
                s.paperSubmitted ||
                explicitConfirm
        }
        val slot = AnswerSlot(
            answered = true,
            correct = correct,
            selected = selected,
            judgeVal = judgeVal,
            fill = fill,
            revealed = reveal,
        )
        _ui.update { st ->
            st.copy(
                answerMap = st.answerMap + (index to slot),
                error = null,
            )
        }
        // Only choice, judge and fill answers that the judge could score are written back; SHORT
        // answers and a null result are never recorded here. Pure exam papers skip the write-back
        // unless practicePaperMode is set.
        if ((!paperMode || practicePaperMode) && t != "SHORT" && correct != null) {
            val wasAnswered = prevSlot?.answered == true
            val prevFormatted = prevSlot?.let {
                PracticeJudge.userAnswerText(q.type, it.fill, it.selected, it.judgeVal)
            }
            // 作答未变时不重复写回
            if (!wasAnswered || prevFormatted != formatted) {
                recordPracticeAnswer(q.id, correct, formatted, q)
            }
        }
        if (reveal && (t == "FILL" || t == "SHORT") && formatted.isNotBlank()) {
            runAiJudge(q.id, formatted)
        }
        saveSnapshot()
    }

    private fun chapterSeconds(qid: String): Int {
        val base = questionSeconds[qid] ?: 0
        // shownAt keeps the first time the question was shown (jumpTo uses getOrPut), so revisits
        // do not reset the clock. A negative difference from a clock change counts as 0.
        val cur = shownAt[qid]?.let {
            ((System.currentTimeMillis() - it) / 1000L).toInt().coerceAtLeast(0)
        } ?: 0
        // The result is clamped to 1..21600 seconds, so zero time becomes 1 and long sessions cap
        // at six hours. For example, base 30 plus 45 seconds since shown gives 75.
        return (base + cur).coerceIn(1, 21_600)
    }

    private val reportMode: String
        get() = if (paperMode) _ui.value.examMode.ifBlank { "CHAPTER" } else "CHAPTER"

    private fun recordPracticeAnswer(
        qid: String,
        correct: Boolean,
        formatted: String,
        q: QuestionDto? = null,
    ) {
        // subject, seconds and mode are captured before launching, so later state changes cannot
        // alter a write that is already queued.
        val subject = subjectId
        val seconds = chapterSeconds(qid)
        val mode = reportMode
        // The writes run in the application-wide answerWriteScope rather than a view-model scope,
        // so they are not cancelled when this screen is cleared. The jobs are kept in
        // pendingAnswerWrites.
        pendingAnswerWrites += PaopaoApp.instance.answerWriteScope.launch {
            try {
                practice.recordChapter(
                    subject,
                    qid,
                    correct,
                    formatted,
                    seconds,
                    mode,
                )
            } catch (t: Throwable) {
                Log.e(TAG, "作答记录写回失败", t)
            }
        }
        // The second write goes out only when the question has a non-blank uid. It runs
        // independently of the chapter record, and its failure is not caught here.
        val uid = q?.uid?.takeIf { it.isNotBlank() } ?: return
        pendingAnswerWrites += PaopaoApp.instance.answerWriteScope.launch {
            recordUidAnswer(
                subjectId = subject,
                uid = uid,
                q = q,
                repo = practice,
                correct = correct,
                seconds = seconds,
                userAnswer = formatted,
            )
        }
    }

    fun next() {
        val s = _ui.value
        if (s.summary != null) return
        val q = s.questions.getOrNull(s.index) ?: return
        // 余量卷逐题记录，暂不公布
        if (paperMode && !allowsReveal && !s.paperSubmitted &&
            PracticeJudge.isAnswered(q.type, s.fill, s.selected, s.judgeVal)
        ) {
            val slot = AnswerSlot(
                answered = true,
                correct = PracticeJudge.judge(q.type, q.answer, s.fill, s.selected, s.judgeVal),
                selected = s.selected,
                judgeVal = s.judgeVal,
                fill = s.fill,
                revealed = false,
            )
            _ui.update { it.copy(answerMap = it.answerMap + (it.index to slot)) }
            if (s.index < s.questions.lastIndex) {
                goTo(s.index + 1)
            }
            return
        }

        // In plain practice, an answered but unrevealed question moves on silently. On the last
        // one it finishes only when a follow-up flow exists.
        if (!revealMode && !s.revealed && !paperMode) {
            val answered = PracticeJudge.isAnswered(q.type, s.fill, s.selected, s.judgeVal)
            if (answered) {
                if (s.index < s.questions.lastIndex) {
                    goTo(s.index + 1)
                    return
                }
                if (practicePaperMode) {
                    finishPractice()
                    return
                }
                if (flowPracticeVisible) {
                    finishChapterPaper()
                    return
                }
                // 最后一题已答且无后续流程：停留
                return
            }
        }
        // Operator precedence makes this (paperMode && !allowsReveal) || s.revealed.
        if (paperMode && !allowsReveal || s.revealed) {
            if (s.index < s.questions.lastIndex) {
                goTo(s.index + 1)
            } else if (practicePaperMode) {
                finishPractice()
            } else if (flowPracticeVisible) {
                finishChapterPaper()
            }
            return
        }
        val t = PracticeJudge.normalizeType(q.type)
        // Unrevealed FILL or SHORT answers are submitted for judging instead of being skipped.
        if (t == "FILL" || t == "SHORT") {
            submitCurrent(true)
            return
        }
        if (s.index < s.questions.lastIndex) {
            goTo(s.index + 1)
        } else if (practicePaperMode) {
            finishPractice()
        }
    }
}
