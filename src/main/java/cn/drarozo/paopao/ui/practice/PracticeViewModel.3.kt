package cn.drarozo.paopao.ui.practice

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.drarozo.paopao.data.ApiException
import cn.drarozo.paopao.data.CatalogRepository
import cn.drarozo.paopao.data.ContinuePracticeStore
import cn.drarozo.paopao.data.PracticeJudge
import cn.drarozo.paopao.data.PracticeRepository
import cn.drarozo.paopao.data.ProgressAnswerDto
import cn.drarozo.paopao.data.QuestionDto
import cn.drarozo.paopao.data.RandomPracticeSession
import cn.drarozo.paopao.data.UserPapersRepository
import cn.drarozo.paopao.data.UserSettingsStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part of the PracticeViewModel class: the load entry that resets the session state
// and starts the loading job, which picks the question source for the mode and restores saved answers.
// Members used here but declared in other parts:
//   val paperMode: Boolean
//   fun paperExamMode(type: String): String
//   fun filterByType(list: List<QuestionDto>, typeCn: String): List<QuestionDto>
//   fun startTimer()
//   fun startStudyTick()
//   fun restoreFromAnswers(list: List<QuestionDto>, answers: Map<String, ProgressAnswerDto>): Map<Int, AnswerSlot>
//   suspend fun fetchPracticeProgress(bankId: String, paperId: String, mode: String): PracticeProgressDto?
//   fun next()
class PracticeViewModel(
    application: Application,
    private val practice: PracticeRepository,
    private val catalog: CatalogRepository,
    private val continueStore: ContinuePracticeStore,
    private val userSettings: UserSettingsStore,
    private val userPapers: UserPapersRepository,
) : AndroidViewModel(application) {

    private val _ui = MutableStateFlow(PracticeUiState())

    private var loadJob: Job? = null
    private var timerJob: Job? = null
    private var studyTickJob: Job? = null

    // ── Session meta ────────────────────────────────────────────

    var mode: String = ""; private set
    private var subjectId = ""
    private var chapterId = ""
    private var paperId = ""
    private var typeFilter = ""
    private var from = ""
    private var isDailyMode = false
    private var sortKey = ""
    private var asExam = false
    private var timedExam = false

    /** 控制解析/正确答案可见性。 */
    private var allowsReveal = true

    private var favIds: Set<String> = emptySet()
    private val shownAt = mutableMapOf<String, Long>()
    private val questionSeconds = mutableMapOf<String, Int>()
    private val pendingAnswerWrites = mutableListOf<Job>()
    private var pageSecondsAcc = 0

    // 本次会话开始时间
    private var sessionStartAt: Long = 0L

    // 学习时长计时的上次 tick 时间
    private var studyLastTickAt = 0L

    companion object

    fun load(
        mode: String,
        subjectId: String,
        chapterId: String,
        paperId: String,
        from: String,
        typeFilter: String,
        startQuestionId: String,
        sortKey: String,
        asExam: Boolean,
        fresh: Boolean,
    ) {
        // 仅在“继续上次”或同一张非模考试卷时沿用练习现场
        val continuePoint = continueStore.current()
            ?.takeIf { it.bankId == subjectId }
            ?.takeIf {
                // A saved point is reused for any "resume" request in the same bank, but for
                // "paper" only when not fresh, the saved point is a paper on this paperId, and
                // neither the saved nor the requested run is an exam; timed exams never pick up a
                // local point.
                mode.equals("resume", ignoreCase = true) ||
                    mode.equals("paper", ignoreCase = true) && !fresh && it.kind == "paper" &&
                    it.paperId == paperId && !it.asExam && !asExam
            }
        // A matched saved point overrides mode, chapter, paper and exam flag, so `this.mode` can
        // differ from the `mode` argument; the `when` below still branches on the argument, while
        // answer-history restore checks `this.mode`.
        this.mode = continuePoint?.kind ?: mode
        this.subjectId = subjectId
        this.chapterId = continuePoint?.chapterId ?: chapterId
        this.paperId = continuePoint?.paperId ?: paperId
        this.from = from
        this.typeFilter = typeFilter
        this.sortKey = sortKey
        this.asExam = continuePoint?.asExam ?: asExam
        this.timedExam = false
        this.allowsReveal = true
        // Daily is read from the argument, not from the saved point, so a resumed session is never
        // marked daily.
        this.isDailyMode = mode.equals("daily", ignoreCase = true)

        timerJob?.cancel()
        studyTickJob?.cancel()
        // Cancelling the previous load first keeps a slow earlier request from overwriting this
        // session's state; the checks on `isActive` after each suspending step rely on this.
        loadJob?.cancel()
        shownAt.clear()
        questionSeconds.clear()
        pendingAnswerWrites.clear()
        pageSecondsAcc = 0
        // Both clocks start now, so study time and session length never include time spent on an
        // earlier session.
        studyLastTickAt = System.currentTimeMillis()
        sessionStartAt = System.currentTimeMillis()

        loadJob = viewModelScope.launch {
            val settings = userSettings.settings.value

            // Unknown or missing font size values fall back to 1f scale.
            val contentSize = when (settings.practice.fontSize) {
                "sm" -> 0.92f; "lg" -> 1.15f; else -> 1f
            }
            // The state is replaced, not copied, so nothing from the previous session (questions,
            // answers, errors) survives into this load.
            _ui.value = PracticeUiState(
                loading = true,
                instantCheck = settings.practice.instantReveal,
                autoNext = settings.practice.autoNext,
                contentSize = contentSize,
            )

            try {
                // Favorites are optional: a failure here yields an empty set instead of failing
                // the whole load.
                favIds = runCatching { practice.favoriteIds(subjectId) }.getOrDefault(emptySet())
                _ui.update { it.copy(favIds = favIds) }

                val continuePoint = continuePoint
                val list: List<QuestionDto>
                var paperDuration = 120
                var examMode = "CHAPTER"
                var paperSemesterLabel = ""
                var progressRemainingSeconds: Int? = null
                var progressLastIndex: Int? = null
                var progressAnswers: Map<String, ProgressAnswerDto>? = null
                when (mode.lowercase()) {
                    "chapter" -> {
                        list = practice.fetchAllQuestions(subjectId, chapterId, shuffle = true)
                    }
                    "wrong" -> {
                        val fromType = from.ifBlank { null }
                        list = filterByType(
                            practice.wrongPracticeQuestions(subjectId, fromType),
                            typeFilter
                        )
                    }
                    "fav" -> {
                        list = filterByType(practice.favQuestions(subjectId), typeFilter)
                    }
                    "resume" -> {
                        val cp = continuePoint ?: error("没有可恢复的练习现场")
                        when (cp.kind) {
                            "chapter" -> {
                                examMode = "CHAPTER"
                                list = practice.fetchAllQuestions(cp.bankId, cp.chapterId, shuffle = true)
                            }
                            "paper" -> {
                                val (p, q) = practice.paperQuestions(cp.paperId)
                                list = q
                                // A missing duration means 120 minutes; zero or negative is raised
                                // to 1 so the countdown never starts at or below zero.
                                paperDuration = (p.durationMinutes ?: 120).coerceAtLeast(1)
                                examMode = paperExamMode(p.type)
                                paperSemesterLabel = cp.paperName.ifBlank { p.name.orEmpty() }
                                // Only a paper started as an exam whose type is not "CHAPTER" runs
                                // a timer; the reveal rule below hides answers only for "REAL"
                                // papers taken as exams.
                                timedExam = cp.asExam && examMode != "CHAPTER"
                                allowsReveal = examMode != "REAL" || !cp.asExam
                            }
                            else -> {
                                examMode = "CHAPTER"
                                list = practice.fetchAllQuestions(cp.bankId, shuffle = true)
                            }
                        }
                    }
                    "userpaper" -> {
                        val (_, q) = userPapers.questions(paperId)
                        list = q
                        examMode = "CHAPTER"
                    }
                    "daily" -> {
                        examMode = "CHAPTER"
                        list = practice.fetchAllQuestions(subjectId)
                            .shuffled().take(10)
                    }
                    "paper" -> {
                        val (p, q) = practice.paperQuestions(paperId)
                        list = q
                        paperDuration = (p.durationMinutes ?: 120).coerceAtLeast(1)
                        examMode = paperExamMode(p.type)
                        paperSemesterLabel = p.name.orEmpty()
                        timedExam = asExam && examMode != "CHAPTER"
                        allowsReveal = examMode != "REAL" || !asExam
                    }
                    "random" -> {
                        // The selection is taken once and then cleared, so reopening this mode
                        // without choosing again fails with the error message.
                        list = RandomPracticeSession.peek(subjectId)
                            ?: error("请先在随机练习设置页选题后再开始")
                        RandomPracticeSession.clear()
                    }
                    else -> {
                        list = practice.fetchAllQuestions(subjectId, shuffle = true)
                    }
                }
                // Checked after the fetch so a load cancelled mid-request does not publish stale
                // questions.
                if (!isActive) return@launch

                // 试卷模式：模考或无练习现场时从服务器取进度
                val shouldFetchProgress =
                    !fresh && paperMode && !(!timedExam && continuePoint != null)
                if (shouldFetchProgress) {
                    val progress = fetchPracticeProgress(
                        bankId = subjectId,
                        paperId = paperId,
                        mode = if (timedExam) "exam" else "paper",
                    )
                    progressLastIndex = progress?.lastIndex
                    progressRemainingSeconds = progress?.remainingSeconds
                    progressAnswers = progress?.answers
                }
                if (!isActive) return@launch

                // 起始下标：优先练习现场，其次起始题 id，再次服务器记录的进度
                val resumeIdx = if (continuePoint != null) {
                    // The question id wins over the stored index because chapter lists are
                    // shuffled on each fetch, so an index alone may point at a different question.
                    val byId = list.indexOfFirst { it.id == continuePoint.currentQuestionId }
                    when {
                        byId >= 0 && !continuePoint.currentQuestionId.isBlank() -> byId
                        else -> continuePoint.currentIndex.coerceAtLeast(0)
                    }
                } else {
                    // Without a saved point: the requested start question, then the server's
                    // lastIndex, then 0.
                    list.indexOfFirst { it.id == startQuestionId }
                        .takeIf { it >= 0 }
                        ?: progressLastIndex
                        ?: 0
                }
                // Clamped into 0..size-1; for an empty list this is 0 and `first` is null.
                // Example: index 12 on a 10-question list becomes 9.
                val safeResumeIdx = resumeIdx.coerceIn(0, (list.size - 1).coerceAtLeast(0))
                val first = list.getOrNull(safeResumeIdx)

                // 整科/章节练习：从历史作答恢复已答状态，无历史时只取已答题目 id
                var restoredAnswers: Map<Int, AnswerSlot> = emptyMap()
                var restoredAnsweredIds: Set<String> = emptySet()
                if (this@PracticeViewModel.mode.equals("subject", true) ||
                    this@PracticeViewModel.mode.equals("chapter", true)
                ) {
                    // Read failure counts as no history; the answered-ids set is then tried as a
                    // lighter fallback.
                    val history = runCatching { practice.latestAnswers(subjectId) }
                        .getOrDefault(emptyMap())
                    if (history.isNotEmpty()) {
                        restoredAnswers = list.mapIndexedNotNull { i, q ->
                            val rec = history[q.id] ?: return@mapIndexedNotNull null
                            // An unparsable answer text still records correctness but leaves the
                            // slot marked as not answered.
                            val d = rec.userAnswer?.let { PracticeJudge.draftFromAnswerText(it, q.type) }
                            i to AnswerSlot(
                                d != null, rec.correct,
                                d?.selected ?: emptySet(), d?.judgeVal,
                                d?.fill ?: "",
                            )
                        }.toMap()
                        restoredAnsweredIds = history.keys
                    } else {
                        restoredAnsweredIds =
                            runCatching { practice.answeredQuestionIds(subjectId) }
                                .getOrDefault(emptySet())
                    }
                }

                val effectiveRemaining = if (!timedExam) {
                    0
                } else {
                    // Saved remaining time is used only when positive; otherwise the full
                    // duration, e.g. 90 minutes gives 5400 seconds.
                    progressRemainingSeconds
                        ?.takeIf { it > 0 }
                        ?.coerceAtLeast(1)
                        ?: paperDuration * 60
                }

                _ui.update {
                    it.copy(
                        loading = false,
                        error = if (list.isEmpty()) "暂无题目" else null,
                        questions = list,
                        index = safeResumeIdx,
                        isFavorite = first?.id in favIds,
                        remainingSeconds = effectiveRemaining,
                        paperDurationMinutes = paperDuration,
                        examMode = examMode,
                        paperName = paperSemesterLabel,
                        isDaily = isDailyMode,
                        answeredIds = restoredAnsweredIds,
                        historyAnswers = restoredAnswers,
                    )
                }

                // Marks when the first question appeared, used to measure time spent per question.
                first?.id?.let { shownAt[it] = System.currentTimeMillis() }

                if (timedExam) startTimer()
                startStudyTick()

                // 把恢复的作答写回 UI，并带出当前题的作答状态
                fun buildAndApply(restored: Map<Int, AnswerSlot>, currentSlot: AnswerSlot?) {
                    _ui.update {
                        it.copy(
                            selected = currentSlot?.selected ?: emptySet(),
                            judgeVal = currentSlot?.judgeVal,
                            fill = currentSlot?.fill ?: "",
                            answerRevealed = currentSlot?.revealed == true,
                            answerCorrect = currentSlot?.correct,
                            answers = restored,
                        )
                    }
                }

                // 练习现场优先按 questionId 定位作答，无 questionId 时按 index
                if (continuePoint != null) {
                    // Records whose question id no longer matches any loaded question, or whose
                    // index is out of range, are dropped rather than attached to the wrong
                    // question.
                    val continueAnswers = if (continuePoint.answers.isNotEmpty()) continuePoint.answers.mapNotNull { record ->
                        val realIndex = when {
                            !record.questionId.isBlank() -> list.indexOfFirst { it.id == record.questionId }
                            else -> record.index
                        }
                        if (realIndex < 0 || realIndex >= list.size) null
                        else realIndex to AnswerSlot(
                            true,
                            record.correct,
                            record.selected,
                            record.judgeVal,
                            record.fill,
                            record.revealed,
                        )
                    }.toMap()
                    else continuePoint.answeredIndexes.associateWith { AnswerSlot(true, revealed = allowsReveal) }
                    buildAndApply(continueAnswers, continueAnswers[safeResumeIdx])
                } else if (
                    !progressAnswers.isNullOrEmpty()
                    && !timedExam
                ) {
                    // Server answers are applied only to untimed runs, so an exam resumed from the
                    // server keeps its timer but starts with empty answers.
                    val restored = restoreFromAnswers(list, progressAnswers)
                    // 优先落在服务器记录的 lastIndex 对应题
                    val currentSlot = progressLastIndex?.let { restored[it] }
                        ?: restored[safeResumeIdx]
                    buildAndApply(restored, currentSlot)
                }
            } catch (t: Throwable) {
                // A cancellation surfaces as an exception here; it must not be shown as a load
                // error.
                if (!isActive) return@launch
                val code = (t as? ApiException)?.businessCode
                // Only locked or expired subject codes are passed on; the subject id lookup lets
                // the screen link to that subject, and a lookup failure leaves it blank.
                val lock = if (code == "SUBJECT_LOCKED" || code == "SUBJECT_EXPIRED") code else ""
                val lockSubject = if (lock.isEmpty()) "" else runCatching {
                    catalog.subjects().firstOrNull { it.contentBankId == subjectId }?.id.orEmpty()
                }.getOrDefault("")
                _ui.update {
                    it.copy(
                        loading = false,
                        error = t.message ?: "加载失败",
                        errCode = lock,
                        errSubject = lockSubject,
                    )
                }
            }
        }
    }
}
