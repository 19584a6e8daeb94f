package cn.drarozo.paopao.ui.practice

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.drarozo.paopao.data.CheckinStore
import cn.drarozo.paopao.data.PracticeJudge
import cn.drarozo.paopao.data.QuestionDto
import cn.drarozo.paopao.data.SessionStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// This file shows part 6 of 10 of the PracticeViewModel class. This part holds the
// check-in action, question navigation, answer selection and input, and the submit flow.
// Members used here but declared in other parts:
//   fun getPaperMode(): Boolean
//   private fun getPracticePaperMode(): Boolean
//   fun runAiJudge(questionId: String, userAnswer: String)
//   fun saveSnapshot()
//   private fun recordPracticeAnswer(questionId: String, correct: Boolean, userAnswer: String, q: QuestionDto)
class PracticeViewModel(application: Application) : AndroidViewModel(application) {

    private val session = SessionStore(application)
    private val checkins = CheckinStore()

    private val _ui = MutableStateFlow(PracticeUiState())
    private var allowsReveal = false
    private var favIds: Set<String> = emptySet()
    private var readingMode = false

    /** 记每题首次看到时刻：进入题目即登记时间戳。 */
    private val shownAt = mutableMapOf<String, Long>()

    fun dailyCheckin() {
        viewModelScope.launch {
            val token = session.token()
            if (token.isNullOrBlank()) {
                _ui.update { it.copy(checkinMsg = "请先登录后再打卡") }
                return@launch
            }
            when (val outcome = checkins.checkin(token)) {
                is CheckinStore.CheckinOutcome.Done ->
                    _ui.update { it.copy(checkinDone = true, checkinMsg = "已连续 ${outcome.streak} 天") }
                is CheckinStore.CheckinOutcome.AlreadyChecked ->
                    _ui.update { it.copy(checkinDone = true, checkinMsg = "今日已打卡") }
                is CheckinStore.CheckinOutcome.GoalNotReached ->
                    _ui.update { it.copy(checkinMsg = outcome.message) }
                is CheckinStore.CheckinOutcome.Failed ->
                    _ui.update { it.copy(checkinMsg = outcome.message) }
            }
        }
    }

    fun goTo(i: Int) {
        val q = _ui.value.questions
        // Re-selecting the current question does nothing, which keeps its in-progress input
        // intact.
        if (i !in q.indices || i == _ui.value.index) return
        // Must run before index changes, because persistCurrentDraft saves under the current
        // s.index.
        persistCurrentDraft()
        // 进入即登记 shownAt（仅首次，不覆盖）。
        q[i].id.let { if (shownAt[it] == null) shownAt[it] = System.currentTimeMillis() }
        val saved = _ui.value.answerMap[i]
        _ui.update {
            it.copy(
                index = i,
                selected = saved?.selected ?: emptySet(),
                judgeVal = saved?.judgeVal,
                fill = saved?.fill ?: "",
                revealed = saved?.revealed ?: false,
                lastCorrect = saved?.correct,
                favorited = q[i].id in favIds,
                actionError = null,
                aiPending = false,
            )
        }
        saveSnapshot()
    }

    /** 把当前草稿写入 answerMap。 */
    private fun persistCurrentDraft() {
        if (readingMode) return
        val s = _ui.value
        if (s.summary != null) return
        val q = s.questions.getOrNull(s.index) ?: return
        val answered = PracticeJudge.isAnswered(q.type, s.fill, s.selected, s.judgeVal)
        // An untouched question gets no slot, so an empty draft never shows as visited in
        // answerMap.
        if (!(answered || s.fill.isNotBlank() || s.selected.isNotEmpty() || s.judgeVal != null || s.revealed)) return
        val prev = s.answerMap[s.index]
        val slot = AnswerSlot(
            answered = answered || (prev?.answered == true),
            correct = when {
                // After a reveal, the verdict shown on screen is kept as is and is not judged
                // again.
                s.revealed -> s.lastCorrect
                // In paper mode the verdict stays hidden until the paper is submitted or
                // allowsReveal is set. Until then the earlier verdict, possibly null, is carried
                // over.
                answered && (!getPaperMode() || s.paperSubmitted || allowsReveal) ->
                    PracticeJudge.judge(q.type, q.answer, s.fill, s.selected, s.judgeVal)
                else -> prev?.correct
            },
            selected = s.selected, judgeVal = s.judgeVal, fill = s.fill,
            revealed = s.revealed || (prev?.revealed == true),
        )
        _ui.update { it.copy(answerMap = it.answerMap + (s.index to slot)) }
    }

    /** multiple = true 用于多选题（切换勾选）。 */
    fun selectOption(index: Int, multiple: Boolean) {
        val s = _ui.value
        // Input is locked after a reveal, after paper submission or once a summary exists.
        if (s.revealed || s.paperSubmitted || s.summary != null) return
        val q = s.questions.getOrNull(s.index) ?: return
        val newSel = if (multiple) {
            if (index in s.selected) s.selected - index else s.selected + index
        } else setOf(index)
        // 作答即记入 touchedIndexes。
        _ui.update { it.copy(selected = newSel,
            touchedIndexes = it.touchedIndexes + it.index) }
        // allowsReveal 且开启即时反馈时，非多选题立即判分。
        val t = PracticeJudge.normalizeType(q.type)
        // Multiple choice is left out because each tap only toggles one option. Judging on the
        // first tap would lock the question early.
        if (allowsReveal && _ui.value.instantRevealPref && t != "MULTIPLE") {
            submitCurrent(advance = false, forceReveal = false)   // 自动触发，不强制进下一题
        }
    }

    fun setJudge(v: Int) {
        val s = _ui.value
        if (s.revealed || s.paperSubmitted || s.summary != null) return
        // 判断题作答即记入 touchedIndexes。
        _ui.update { it.copy(judgeVal = v,
            touchedIndexes = it.touchedIndexes + it.index) }
        // allowsReveal 且开启即时反馈时立即判分。
        if (allowsReveal && _ui.value.instantRevealPref) submitCurrent(advance = false, forceReveal = false)
    }

    fun setFill(v: String) {
        val s = _ui.value
        if (s.revealed || s.paperSubmitted || s.summary != null) return
        // 填空/简答输入即记入 touchedIndexes。
        _ui.update { it.copy(fill = v,
            touchedIndexes = it.touchedIndexes + it.index) }
    }

    /** 判题揭晓。填空/简答走自由文本 + AI 复核；选择/判断走即时比对。 */
    fun submitCurrent(advance: Boolean = false, forceReveal: Boolean = false) {
        val s = _ui.value
        val q = s.questions.getOrNull(s.index) ?: return
        if (s.summary != null) return  // 已交卷
        // A submitted paper is waiting to be revealed, so answers can no longer change.
        if (s.paperSubmitted && getPaperMode()) return  // 已交卷等待揭晓

        val answered = PracticeJudge.isAnswered(q.type, s.fill, s.selected, s.judgeVal)
        if (!answered) {
            _ui.update { it.copy(actionError = "请先作答") }
            return
        }
        val t = PracticeJudge.normalizeType(q.type)
        val correct = PracticeJudge.judge(q.type, q.answer, s.fill, s.selected, s.judgeVal)
        val userAns = PracticeJudge.userAnswerText(q.type, s.fill, s.selected, s.judgeVal)

        // 组卷模式：交卷后或 allowsReveal 时揭晓；否则按即时反馈偏好、已交卷或强制揭晓决定。
        val reveal = if (getPaperMode()) (s.paperSubmitted || allowsReveal) else (s.instantRevealPref || s.paperSubmitted || forceReveal)
        // Answered is true because the check above has already passed.
        val slot = AnswerSlot(true, correct, s.selected, s.judgeVal, s.fill, reveal)
        _ui.update {
            it.copy(
                revealed = reveal,
                lastCorrect = correct,
                actionError = null,
                answerMap = it.answerMap + (it.index to slot),
            )
        }

        // Short answers and answers with a null verdict are not recorded here. Paper mode records
        // only when getPracticePaperMode() is true.
        if ((!getPaperMode() || getPracticePaperMode()) && t != "SHORT" && correct != null) {
            val prev = s.answerMap[s.index]
            // Records only a first answer or a changed answer text, so a repeat submit of the same
            // answer is not counted twice.
            if (prev?.answered != true || PracticeJudge.userAnswerText(q.type, prev.fill, prev.selected, prev.judgeVal) != userAns) {
                recordPracticeAnswer(q.id, correct, userAns, q)
            }
        }

        // AI review runs only once the answer is revealed, and only for non-blank free text.
        if (reveal && (t == "FILL" || t == "SHORT") && userAns.isNotBlank()) {
            runAiJudge(q.id, userAns)
        }

        if (advance || (!getPaperMode() && !forceReveal && s.autoNext && t == "SINGLE" && reveal &&
                s.index < s.questions.lastIndex)) {
            if (advance) {
                // On the last question s.index + 1 is out of range, and goTo ignores it.
                goTo(s.index + 1)
            } else {
                // 自动进下一题前稍作停顿。
                viewModelScope.launch {
                    delay(800)
                    // Stops if the scope was cancelled during the 800 ms pause.
                    if (!isActive) return@launch
                    val cur = _ui.value
                    // State is read again after the delay. The user may have moved on, and the
                    // last question must not advance.
                    if (cur.index < cur.questions.lastIndex) goTo(cur.index + 1)
                }
            }
        }
        saveSnapshot()
    }

    /** 进入解析模式：先保存当前草稿，此后不再写入草稿。 */
    fun prepareReading() {
        persistCurrentDraft()
        // Order matters: with the flag set first, persistCurrentDraft would return at once and the
        // last draft would be lost.
        readingMode = true
    }

}
