/*
 * Runs one practice or exam session and publishes all of its state through a single
 * PracticeUiState flow. load chooses a question source by mode and restores earlier work from a
 * local continue point, from server progress or from answer history. The answer actions write
 * AnswerSlot entries keyed by question index into answerMap and judge them with PracticeJudge;
 * fill and short answers also get an AI verdict. Judged answers go out in the app-wide write
 * scope, and their jobs are kept so that finishing can wait for them. A countdown, a study-time
 * heartbeat, snapshot saves and a throttled progress report run alongside. A session ends through
 * submitPaper, finishPractice or finishChapterPaper, and each of them builds a summary or clears
 * the snapshot.
 */
package cn.drarozo.paopao.ui.practice

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.ApiException
import cn.drarozo.paopao.data.CatalogRepository
import cn.drarozo.paopao.data.CheckinStore
import cn.drarozo.paopao.data.ContinuePracticeStore
import cn.drarozo.paopao.data.ContinueSnapshot
import cn.drarozo.paopao.data.PracticeJudge
import cn.drarozo.paopao.data.PracticeProgressDto
import cn.drarozo.paopao.data.PracticeRepository
import cn.drarozo.paopao.data.ProgressAnswerDto
import cn.drarozo.paopao.data.QuestionDto
import cn.drarozo.paopao.data.RandomPracticeSession
import cn.drarozo.paopao.data.SessionStore
import cn.drarozo.paopao.data.SnapshotAnswer
import cn.drarozo.paopao.data.SubmitRecords
import cn.drarozo.paopao.data.TelemetryRepository
import cn.drarozo.paopao.data.UserPapersRepository
import cn.drarozo.paopao.data.UserSettings
import cn.drarozo.paopao.data.UserSettingsStore
import cn.drarozo.paopao.data.WrongQuestionRow
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * Sets the batch size used when short answers are judged at submit. With 4, ten pending answers go
 * out as batches of 4, 4 and 2. The requests inside a batch run at the same time, and a batch
 * starts only after the previous one has been awaited.
 */
private const val JUDGE_CONCURRENCY = 4          // 判题接口受限并发上限
/**
 * scheduleProgressReport cancels the pending job and restarts this delay on every snapshot save.
 * Several saves within 1.5 s therefore produce one report, sent 1.5 s after the last save.
 */
private const val PROGRESS_THROTTLE_MS = 1_500L  // 进度节流间隔（毫秒）

/**
 * filterByType and filterWrongRows treat this label the same as a blank filter, which means no
 * filtering by type.
 */
private const val ALL_TYPES = "全部"

/**
 * Every repository comes from casting the Application to PaopaoApp, so this ViewModel must be
 * created with that Application class.
 */
class PracticeViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Starts as the requested exam flag, and a continue point can replace it. It is written into
     * snapshots. It only makes the session timed for a paper whose exam mode is not CHAPTER.
     */
    private var asExam = false
    /**
     * Taken from the mode argument passed to load, not from the effective mode. When it is true,
     * saveSnapshot returns at once.
     */
    private var isDailyMode = false
    /**
     * Each load cancels the previous loadJob. The isActive checks after each fetch then keep a
     * slower, superseded load from overwriting the new state.
     */
    private var loadJob: Job? = null
    /**
     * Holds study seconds that have not been sent yet. The study tick flushes it once it reaches
     * 60, and finishing, submitting and onCleared also flush it.
     */
    private var pageSecondsAcc = 0  // 试卷页码累计秒
    private var progressJob: Job? = null  // 进度写入任务
    private var studyTickJob: Job? = null // 学习时长心跳
    /**
     * load resets this to false, and only the two paper branches inside the load coroutine set it
     * again. Until those branches run, showTimer and canPause are false.
     */
    private var timedExam = false               // 计时考试：决定计时/暂停与交卷结束方式
    private var timerJob: Job? = null   // 考试倒计时 tick

    private val practice: PracticeRepository = (app as PaopaoApp).practice
    private val catalog: CatalogRepository = (app as PaopaoApp).catalog
    private val session: SessionStore = (app as PaopaoApp).sessionStore
    private val continueStore: ContinuePracticeStore = (app as PaopaoApp).continuePractice
    private val telemetry: TelemetryRepository = (app as PaopaoApp).telemetry
    private val userSettings: UserSettingsStore = (app as PaopaoApp).userSettings
    private val checkins: CheckinStore = (app as PaopaoApp).checkins
    private val userPapers: UserPapersRepository = (app as PaopaoApp).userPapers

    /**
     * The only store of screen state. Every change goes through update or a whole new value, and
     * each is a copy of PracticeUiState.
     */
    private val _ui = MutableStateFlow(PracticeUiState())
    val ui: StateFlow<PracticeUiState> = _ui.asStateFlow()

    /**
     * After a resume load this holds the continue point's kind, for example "paper" or "chapter",
     * not "resume". All later mode checks therefore see the restored kind.
     */
    var mode: String = ""; private set
    private var subjectId: String = ""
    private var chapterId: String = ""
    private var paperId: String = ""
    private var from: String = ""
    private var typeFilter: String = ""
    private var sortKey: String = ""
    /** 该模式下"提交前可查答案" */
    private var allowsReveal: Boolean = true
    /**
     * Mirrors the server favourites for the subject. It changes only after toggleFavorite
     * succeeds, and the favored flag is computed from it on every navigation.
     */
    private var favIds: Set<String> = emptySet()  // 收藏集快照

    /** 阅读模式：初值取自 App 级的阅读设置 */
    private var readingMode: Boolean = (app as PaopaoApp).practiceView.reading.value

    // session 内逐题停留时长统计
    private val shownAt = mutableMapOf<String, Long>()      // questionId -> 进入时刻 ms
    /** 本次 session 开始时刻 */
    private var sessionStartAt = System.currentTimeMillis()
    /**
     * The study tick adds seconds here for whichever question is current. chapterSeconds adds the
     * time since the question was first shown, and the sum becomes the time reported with an
     * answer.
     */
    private val questionSeconds = mutableMapOf<String, Int>() // questionId -> 累计停留秒
    /**
     * Holds jobs launched in the app-wide scope. load empties the list without cancelling them.
     * finishChapterPaper, and submitPaper for untimed papers, call joinAll on it before going on.
     */
    private val pendingAnswerWrites = mutableListOf<Job>() // 单题答案写入任务
    /**
     * Baseline for the study tick's delta. It is reset on load so that time from a previous
     * session is not counted.
     */
    private var studyLastTickAt = System.currentTimeMillis()
    /**
     * Marked before the request starts, so a second runAiJudge for the same id returns at once.
     * Nothing in this class removes ids, so the marks last as long as the ViewModel.
     */
    private val aiJudgeRequested = mutableSetOf<String>() // 已请求 AI 判题的题目

    /** 用户设置快照 */
    val practiceSettings: StateFlow<UserSettings> = userSettings.settings

    /**
     * Reads the effective mode, so a resumed paper counts as paper mode.
     */
    val paperMode: Boolean get() = mode.equals("paper", ignoreCase = true)
    /**
     * An untimed paper. Answers here are recorded one by one as practice, and the session ends
     * through finishPractice instead of a graded submission.
     */
    private val practicePaperMode: Boolean get() = paperMode && !timedExam
    /**
     * True for subject and chapter modes, which includes a chapter restored through resume. next()
     * uses it to call finishChapterPaper after the last question.
     */
    val flowPracticeVisible: Boolean
        get() = mode.equals("subject", ignoreCase = true) || mode.equals("chapter", ignoreCase = true)
    val showHist: Boolean
        get() = mode.equals("subject", ignoreCase = true) || mode.equals("chapter", ignoreCase = true)
    /** 仅试卷模式下的计时考试显示计时 */
    val showTimer: Boolean get() = paperMode && timedExam
    /**
     * Only a timed REAL exam can pause. startTimer freezes the countdown only while both paused
     * and canPause hold.
     */
    val canPause: Boolean get() = paperMode && timedExam && _ui.value.examMode == "REAL"

    val canRevealBeforeSubmit: Boolean get() = allowsReveal
    /** 是否允许现在查答案：试卷模式下交卷后或允许提前看；非试卷恒可查 */
    val canRevealNow: Boolean
        get() = if (paperMode) _ui.value.paperSubmitted || allowsReveal else true

    enum class SessionEnd { Submit, Summarize, FlowFinish }
    /**
     * The order of the checks matters. A timed paper gives Submit, an untimed paper gives
     * Summarize, subject or chapter gives FlowFinish, and wrong, fav or daily fall through to
     * Summarize.
     */
    val sessionEnd: SessionEnd
        get() = when {
            timedExam -> SessionEnd.Submit
            practicePaperMode -> SessionEnd.Summarize
            flowPracticeVisible -> SessionEnd.FlowFinish
            else -> SessionEnd.Summarize
        }

    /**
     * The check ignores case, so "mock" gives "MOCK". Any other value, including blank, gives
     * "CHAPTER", and a CHAPTER paper is never timed.
     */
    private fun paperExamMode(examType: String): String = when (examType.uppercase()) {
        "REAL" -> "REAL"
        "MOCK" -> "MOCK"
        else -> "CHAPTER"
    }

    companion object {
        /**
         * Answer-sheet page size. setSheetOpen divides the index by it, so index 120 opens page 2.
         */
        const val SHEET_PAGE = 50
        private const val SUBJECTIVE_CHUNK_SIZE = JUDGE_CONCURRENCY
        private const val TAG = "PracticeViewModel"
    }

    /**
     * revealMode（是否即看对错/点评）：
     *  - 试卷：用户「允许提前看」或已交卷才露
     *  - 非试卷：用户开了快速模式或已交卷才露
     */
    val revealMode: Boolean
        get() = if (paperMode) _ui.value.paperSubmitted || allowsReveal // paper：用户「允许提前看」或已交卷才露
        else _ui.value.instantRevealPref || _ui.value.paperSubmitted // 练习非试卷：用户开了快速模式才即看，或已交卷后可看

    /**
     * Clears the per-session counters and jobs right away, then loads questions and restores
     * answers in a coroutine. The arguments can be replaced by the stored continue point.
     */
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
                // Since && binds tighter than ||, resume accepts a continue point of any kind for
                // the same bank. Paper mode accepts only a saved non-exam run of the same paper,
                // and only when neither run is an exam and fresh is false.
                mode.equals("resume", ignoreCase = true) ||
                    mode.equals("paper", ignoreCase = true) && !fresh && it.kind == "paper" &&
                    it.paperId == paperId && !it.asExam && !asExam
            }
        // These fields take the continue point's values when one was accepted. Everything after
        // this reads the effective values, except the when below, which switches on the mode
        // argument.
        this.mode = continuePoint?.kind ?: mode
        this.subjectId = subjectId
        this.chapterId = continuePoint?.chapterId ?: chapterId
        this.paperId = continuePoint?.paperId ?: paperId
        this.from = from
        this.typeFilter = typeFilter
        this.sortKey = sortKey
        this.asExam = continuePoint?.asExam ?: asExam
        // Both flags go back to their defaults here because only the paper branches inside the
        // coroutine set them again.
        this.timedExam = false
        this.allowsReveal = true
        this.isDailyMode = mode.equals("daily", ignoreCase = true)

        // Stopping the old countdown, tick and load before clearing the counters keeps an old job
        // from adding time or state to the new session.
        timerJob?.cancel()
        studyTickJob?.cancel()
        loadJob?.cancel()
        shownAt.clear()
        questionSeconds.clear()
        pendingAnswerWrites.clear()
        pageSecondsAcc = 0
        studyLastTickAt = System.currentTimeMillis()
        sessionStartAt = System.currentTimeMillis()

        loadJob = viewModelScope.launch {
            val settings = userSettings.settings.value

            // Uses the same mapping as applyPracticePrefs: "sm" gives 0.92, "lg" gives 1.15, and
            // anything else gives 1.
            val contentSize = when (settings.practice.fontSize) {
                "sm" -> 0.92f; "lg" -> 1.15f; else -> 1f
            }
            // Replaces the whole state, so answers, summary, AI verdicts and flags from the
            // previous session are dropped before anything new is loaded.
            _ui.value = PracticeUiState(
                loading = true,
                instantRevealPref = settings.practice.instantReveal,
                autoNext = settings.practice.autoNext,
                fontSizeScale = contentSize,
            )

            try {
                // A failed favourites request becomes an empty set and does not stop the load.
                favIds = runCatching { practice.favoriteIds(subjectId) }.getOrDefault(emptySet())
                _ui.update { it.copy(favIds = favIds) }

                val list: List<QuestionDto>
                // These defaults hold for every mode that is not a paper: 120 minutes, CHAPTER, an
                // empty title, and no server progress.
                var paperDuration = 120
                var examMode = "CHAPTER"
                var paperTitle = ""
                var progressRemainingSeconds: Int? = null
                var progressLastIndex: Int? = null
                var progressAnswers: Map<String, ProgressAnswerDto>? = null
                // Switches on the argument and not on this.mode, so "resume" reaches its own
                // branch and reads the kind from the continue point.
                when (mode.lowercase()) {
                    "chapter" -> {
                        list = practice.fetchAllQuestions(subjectId, chapterId, shuffle = true)
                    }
                    "wrong" -> {
                        // A blank from value is passed on as null.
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
                        // A resume with no matching continue point throws. The catch below turns
                        // that into the on-screen error.
                        val cp = continuePoint ?: error("没有可恢复的练习现场")
                        when (cp.kind) {
                            "chapter" -> {
                                examMode = "CHAPTER"
                                list = practice.fetchAllQuestions(cp.bankId, cp.chapterId, shuffle = true)
                            }
                            "paper" -> {
                                val (p, q) = practice.paperQuestions(cp.paperId)
                                list = q
                                // A missing duration becomes 120 minutes, and the result is at
                                // least 1, so 0 becomes 1.
                                paperDuration = (p.durationMinutes ?: 120).coerceAtLeast(1)
                                examMode = paperExamMode(p.type)
                                paperTitle = cp.paperName.ifBlank { p.name.orEmpty() }
                                // For example, a MOCK exam is timed and still allows reveal, while
                                // a REAL exam is timed and hides verdicts until submission.
                                timedExam = cp.asExam && examMode != "CHAPTER"
                                allowsReveal = examMode != "REAL" || !cp.asExam
                            }
                            else -> {
                                examMode = "CHAPTER"
                                // Any other kind reloads the whole bank, shuffled.
                                list = practice.fetchAllQuestions(cp.bankId, shuffle = true)
                            }
                        }
                    }
                    "userpaper" -> {
                        // The user paper's metadata is ignored. Only its questions are used, as an
                        // untimed CHAPTER list.
                        val (_, q) = userPapers.questions(paperId)
                        list = q
                        examMode = "CHAPTER"
                    }
                    "daily" -> {
                        examMode = "CHAPTER"
                        // Shuffles locally and keeps 10 questions. A bank with fewer questions
                        // gives all of them.
                        list = practice.fetchAllQuestions(subjectId)
                            .shuffled().take(10)
                    }
                    "paper" -> {
                        val (p, q) = practice.paperQuestions(paperId)
                        list = q
                        paperDuration = (p.durationMinutes ?: 120).coerceAtLeast(1)
                        examMode = paperExamMode(p.type)
                        paperTitle = p.name.orEmpty()
                        timedExam = asExam && examMode != "CHAPTER"
                        allowsReveal = examMode != "REAL" || !asExam
                    }
                    "random" -> {
                        // The prepared list is taken once and then cleared, so loading random
                        // again without a new setup fails with the error.
                        list = RandomPracticeSession.peek(subjectId)
                            ?: error("请先在随机练习设置页选题后再开始")
                        RandomPracticeSession.clear()
                    }
                    else -> {
                        list = practice.fetchAllQuestions(subjectId, shuffle = true)
                    }
                }
                // Stops if a newer load cancelled this one during the fetch.
                if (!isActive) return@launch

                // 试卷模式：模考或无练习现场时从服务器取进度
                val shouldFetchProgress =
                    !fresh && paperMode && !(!timedExam && continuePoint != null)
                if (shouldFetchProgress) {
                    val progress = fetchPracticeProgress(
                        bankId = subjectId,
                        paperId = this@PracticeViewModel.paperId,
                        mode = if (timedExam) "exam" else "paper",
                    )
                    progressLastIndex = progress?.lastIndex
                    progressRemainingSeconds = progress?.remainingSeconds
                    progressAnswers = progress?.answers
                }
                if (!isActive) return@launch

                // 起始下标：优先练习现场，其次起始题 id，再次服务器记录的进度
                val resumeIdx = if (continuePoint != null) {
                    val byId = list.indexOfFirst { it.id == continuePoint.currentQuestionId }
                    when {
                        byId >= 0 && !continuePoint.currentQuestionId.isBlank() -> byId
                        else -> continuePoint.currentIndex.coerceAtLeast(0)
                    }
                } else {
                    list.indexOfFirst { it.id == startQuestionId }
                        .takeIf { it >= 0 }
                        ?: progressLastIndex
                        ?: 0
                }
                // The upper bound of at least 0 keeps coerceIn valid when the list is empty. For
                // example, a lastIndex of 57 on a 40-question list gives 39.
                val safeResumeIdx = resumeIdx.coerceIn(0, (list.size - 1).coerceAtLeast(0))
                val first = list.getOrNull(safeResumeIdx)

                // 整科/章节练习：从历史作答恢复已答状态，无历史时只取已答题目 id
                var restoredAnswers: Map<Int, AnswerSlot> = emptyMap()
                var restoredAnsweredIds: Set<String> = emptySet()
                // History is restored only for subject and chapter modes, with ids mapped onto the
                // current shuffled order.
                if (this@PracticeViewModel.mode.equals("subject", true) ||
                    this@PracticeViewModel.mode.equals("chapter", true)
                ) {
                    val history = runCatching { practice.latestAnswers(subjectId) }
                        .getOrDefault(emptyMap())
                    if (history.isNotEmpty()) {
                        restoredAnswers = list.mapIndexedNotNull { i, q ->
                            val rec = history[q.id] ?: return@mapIndexedNotNull null
                            // When the stored text cannot be parsed, the slot is unanswered but
                            // keeps the stored correct flag.
                            val d = rec.userAnswer?.let { PracticeJudge.draftFromAnswerText(it, q.type) }
                            i to AnswerSlot(
                                d != null, rec.correct,
                                d?.selected ?: emptySet(), d?.judgeVal,
                                d?.fill ?: "",
                            )
                        }.toMap()
                        // doneIds gets every id from history, including ids that are not in the
                        // loaded list.
                        restoredAnsweredIds = history.keys
                    } else {
                        restoredAnsweredIds =
                            runCatching { practice.answeredQuestionIds(subjectId) }
                                .getOrDefault(emptySet())
                    }
                }

                // Untimed sessions get 0. A timed session takes the server's positive remaining
                // seconds, or else the full duration; with no server value, 120 minutes gives
                // 7200.
                val effectiveRemaining = if (!timedExam) {
                    0
                } else {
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
                        favored = first?.id in favIds,
                        remainSec = effectiveRemaining,
                        durationMinutes = paperDuration,
                        examMode = examMode,
                        paperTitle = paperTitle,
                        isDaily = isDailyMode,
                        doneIds = restoredAnsweredIds,
                        historySlots = restoredAnswers,
                    )
                }

                // Starts the dwell clock for the opening question; goTo records later questions.
                first?.id?.let { shownAt[it] = System.currentTimeMillis() }

                // The study tick returns at once while loading is true, so it must start after the
                // state above has set loading to false.
                if (timedExam) startTimer()
                startStudyTick()

                // 把恢复的作答写回 UI，并带出当前题的作答状态
                fun buildAndApply(restored: Map<Int, AnswerSlot>, currentSlot: AnswerSlot?) {
                    _ui.update {
                        it.copy(
                            selected = currentSlot?.selected ?: emptySet(),
                            judgeVal = currentSlot?.judgeVal,
                            fill = currentSlot?.fill ?: "",
                            revealed = currentSlot?.revealed == true,
                            lastCorrect = currentSlot?.correct,
                            answerMap = restored,
                        )
                    }
                }

                // 练习现场优先按 questionId 定位作答，无 questionId 时按 index
                if (continuePoint != null) {
                    // Answers are located by question id, with the stored index used when the id
                    // is blank, and indexes outside the list are dropped. Older snapshots that
                    // carry only indexes get placeholder answered slots, with no verdict and
                    // revealed set to allowsReveal.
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
                    val restored = restoreFromAnswers(list, progressAnswers)
                    // 优先落在服务器记录的 lastIndex 对应题
                    val currentSlot = progressLastIndex?.let { restored[it] }
                        ?: restored[safeResumeIdx]
                    buildAndApply(restored, currentSlot)
                }
            } catch (t: Throwable) {
                // A load that was cancelled by a newer one writes no error.
                if (!isActive) return@launch
                val code = (t as? ApiException)?.businessCode
                // Only these two business codes fill subjectLock. Any other failure leaves it
                // empty.
                val lock = if (code == "SUBJECT_LOCKED" || code == "SUBJECT_EXPIRED") code else ""
                // Looks up the catalog subject whose contentBankId matches, to give the payment
                // screen a subject id. A failed lookup leaves it blank.
                val lockSubject = if (lock.isEmpty()) "" else runCatching {
                    catalog.subjects().firstOrNull { it.contentBankId == subjectId }?.id.orEmpty()
                }.getOrDefault("")
                _ui.update {
                    it.copy(
                        loading = false,
                        error = t.message ?: "加载失败",
                        subjectLock = lock,
                        paySubjectId = lockSubject,
                    )
                }
            }
        }
    }

    /**
     * The label from PracticeJudge.typeLabel is compared exactly against the filter text.
     */
    private fun filterByType(list: List<QuestionDto>, typeCn: String): List<QuestionDto> {
        if (typeCn.isBlank() || typeCn == ALL_TYPES) return list
        return list.filter { PracticeJudge.typeLabel(it.type) == typeCn }
    }

    private fun filterWrongRows(rows: List<WrongQuestionRow>, typeCn: String): List<WrongQuestionRow> {
        if (typeCn.isBlank() || typeCn == ALL_TYPES) {
            return rows.filter { it.question != null || !it.questionId.isNullOrBlank() }
        }
        return rows.filter { row ->
            val q = row.question ?: return@filter false
            PracticeJudge.typeLabel(q.type) == typeCn
        }
    }

    private fun sortWrongRows(rows: List<WrongQuestionRow>, sort: String): List<WrongQuestionRow> =
        when (sort) {
            "desc" -> rows.sortedByDescending { it.wrongCount }
            "asc" -> rows.sortedBy { it.wrongCount }
            else -> rows
        }

    /**
     * The timer reads the paused flag on each tick. After submission, pausing is ignored.
     */
    fun togglePause() {
        if (!canPause || _ui.value.paperSubmitted) return
        _ui.update { it.copy(paused = !it.paused) }
    }

    /** 对单道主观题发起 AI 判分；同一题只请求一次。 */
    fun runAiJudge(questionId: String, userAnswer: String) {
        // The id is marked before launching, so a repeated call made while the request is in
        // flight does nothing.
        if (aiJudgeRequested.contains(questionId)) return
        aiJudgeRequested.add(questionId)
        // A loading entry is shown at once. judgePendingSubjectiveAtSubmit skips any id already in
        // aiJudge, including this entry.
        _ui.update { it.copy(aiJudge = it.aiJudge + (questionId to AiJudgeUi(loading = true))) }
        viewModelScope.launch {
            val entry = requestAiJudge(questionId, userAnswer)
            _ui.update { it.copy(aiJudge = it.aiJudge + (questionId to entry)) }
            // A boolean verdict may be recorded as a practice answer; see
            // recordShortVerdictIfNeeded.
            recordShortVerdictIfNeeded(questionId, entry)
        }
    }

    /**
     * Turns a failed call into an entry with a null verdict and a message instead of throwing. A
     * response that is not a JsonObject gives a null verdict and an empty comment.
     */
    internal suspend fun requestAiJudge(questionId: String, userAnswer: String): AiJudgeUi {
        val result = runCatching { practice.aiJudge(questionId, userAnswer) }
        val res = result.getOrNull()
        return if (res != null) {
            val o = res as? JsonObject
            val correct = primitiveOf(o, "correct")?.booleanOrNull
            val comment = primitiveOf(o, "comment")?.contentOrNull.orEmpty()
            AiJudgeUi(loading = false, correct = correct, comment = comment)
        } else {
            val e = result.exceptionOrNull()
            // An ApiException's message is shown as it is; any other failure gets the fixed
            // fallback text.
            AiJudgeUi(
                loading = false,
                comment = (e as? ApiException)?.message ?: "自动判分暂不可用，请对照解析自查",
            )
        }
    }

    /**
     * Returns null when the object is null, the key is missing, or the value is a nested object or
     * array.
     */
    private fun primitiveOf(o: JsonObject?, key: String): JsonPrimitive? =
        o?.get(key) as? JsonPrimitive

    /**
     * 对**已作答、尚无判分结果**的简答题逐题 AI 判分。
     *
     * 分批（每批 [SUBJECTIVE_CHUNK_SIZE] 题）并发请求，每批完成后更新判分结果与剩余题数。
     */
    private suspend fun judgePendingSubjectiveAtSubmit(
        token: String?,
        snapshot: Map<Int, AnswerSlot>,
    ) {
        // Without a login token, no short answer is judged at submit, and those answers keep no AI
        // verdict.
        if (token.isNullOrBlank()) return
        val state = _ui.value
        // Only SHORT questions that are answered in the snapshot, have no aiJudge entry yet and
        // have non-blank text are collected, as pairs of id and trimmed text.
        val pending = state.questions.mapIndexedNotNull { i, q ->
            when (PracticeJudge.normalizeType(q.type)) {
                "SHORT" -> {
                    val slot = snapshot[i]
                    if (slot == null || !slot.answered) return@mapIndexedNotNull null
                    if (state.aiJudge.containsKey(q.id)) return@mapIndexedNotNull null
                    val ua = PracticeJudge.userAnswerText(
                        q.type, slot.fill, slot.selected, slot.judgeVal,
                    ).trim()
                    if (ua.isEmpty()) return@mapIndexedNotNull null
                    q.id to ua
                }
                else -> null
            }
        }
        if (pending.isEmpty()) return

        // The tip shows the count that is still pending when each batch starts: for 10 answers it
        // shows 10, then 6, then 2.
        val total = pending.size
        var done = 0
        // 先把所有待判分题标成「判分中」，再发判分请求。
        _ui.update { s ->
            val queued = pending.associate { (id, _) -> id to AiJudgeUi(loading = true) }
            s.copy(aiJudge = s.aiJudge + queued)
        }
        for (chunk in pending.chunked(SUBJECTIVE_CHUNK_SIZE)) {
            _ui.update { s -> s.copy(tip = "判分中…（剩余 ${total - done} 题）") }
            // 同一批内的题目并发请求判分
            val entries = coroutineScope {
                chunk.map { (qid, ua) ->
                    async { qid to requestAiJudge(qid, ua) }
                }.awaitAll()
            }
            _ui.update { s -> s.copy(aiJudge = s.aiJudge + entries.toMap()) }
            // Timed papers record nothing here, because recordShortVerdictIfNeeded returns early
            // for them.
            entries.forEach { (qid, e) -> recordShortVerdictIfNeeded(qid, e) }
            done += chunk.size
        }
    }

    /**
     * Records a short answer only when the AI returned a boolean verdict, the session is not a
     * timed paper, the question is SHORT and the question has a slot in answerMap. The answer text
     * comes from that slot.
     */
    private fun recordShortVerdictIfNeeded(questionId: String, entry: AiJudgeUi) {
        val correct = entry.correct ?: return
        if (paperMode && !practicePaperMode) return
        val s = _ui.value
        val idx = s.questions.indexOfFirst { it.id == questionId }
        if (idx < 0) return
        val q = s.questions[idx]
        if (PracticeJudge.normalizeType(q.type) != "SHORT") return
        val slot = s.answerMap[idx] ?: return
        recordPracticeAnswer(
            questionId, correct,
            PracticeJudge.userAnswerText(q.type, slot.fill, slot.selected, slot.judgeVal), q,
        )
    }

    /**
     * Each pass checks the stop conditions, waits one second, then counts one second down and one
     * second up in a single atomic update. Nothing changes while a pausable exam is paused.
     */
    private fun startTimer() {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (isActive) {
                val s = _ui.value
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
                    // allowEmpty is true, so the paper is handed in even when nothing was
                    // answered.
                    submitPaper(true)
                    return@launch
                }
            }
        }
    }

    /**
     * Adds the wall-clock seconds since the last tick. It stops once loading becomes true, which
     * happens when load runs again.
     */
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
                studyLastTickAt = now
                if (delta > 0) {
                    pageSecondsAcc += delta
                    // The question index comes from the state read before the delay, so the
                    // seconds go to the question that was current at that moment.
                    val qid = s.questions.getOrNull(s.index)?.id
                    if (qid != null) {
                        questionSeconds[qid] = (questionSeconds[qid] ?: 0) + delta
                    }
                    // Flushes after 60 accumulated seconds, which keeps each upload in batches of
                    // a minute or more.
                    if (pageSecondsAcc >= 60) flushStudyTime()
                }
            }
        }
    }

    /**
     * The counter is reset before launching, so a second call does not resend the same seconds.
     * Without a token or subject id, the batch is dropped.
     */
    fun flushStudyTime() {
        val sec = pageSecondsAcc
        if (sec <= 0) return
        pageSecondsAcc = 0
        val sid = subjectId
        // The app-wide write scope, so the last batch still goes out when the page is cleared.
        PaopaoApp.instance.answerWriteScope.launch {
            if (session.token().isNullOrBlank() || sid.isBlank()) return@launch
            runCatching { telemetry.studyTime(sid, sec) }
        }
    }

    fun saveSnapshot() {
        // 每日一练不写入「继续做题」
        if (isDailyMode) return
        // A paper is saved as "paper", a session with a chapter id as "chapter", and everything
        // else as "subject".
        val m = when {
            mode.equals("paper", true) -> "paper"
            chapterId.isNotBlank() -> "chapter"
            else -> "subject"
        }
        if (mode.equals("random", true) || mode.equals("wrong", true) ||
            mode.equals("fav", true)
        ) return
        val s = _ui.value
        // Nothing is saved during loading, after submission or summary, or with an empty list.
        if (s.loading || s.paperSubmitted || s.summary != null || s.questions.isEmpty()) return
        // Answers are stored together with their question ids, which lets load put them back on
        // the right question after a chapter list is reshuffled.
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
        // Only paper mode goes on to a server report; scheduleProgressReport returns otherwise.
        scheduleProgressReport()
    }

    fun clearSnapshot() {
        // Cancelling first keeps a delayed report from uploading progress after the session has
        // ended.
        cancelProgressReport()
        continueStore.clear()
    }

    /**
     * Untimed papers report as "paper" and timed exams as "exam"; load fetches with the same
     * mapping.
     */
    fun progressMode(): String = if (timedExam) "exam" else "paper"

    /**
     * Debounces reports: each call cancels the waiting job and starts a new delay in
     * viewModelScope.
     */
    private fun scheduleProgressReport() {
        if (!paperMode) return
        progressJob?.cancel()
        progressJob = viewModelScope.launch {
            delay(PROGRESS_THROTTLE_MS)
            reportProgress()
        }
    }

    /** 试卷模式下立即上报一次进度（先取消在飞的上报任务）。 */
    fun flushProgressNow() {
        if (!paperMode) return
        progressJob?.cancel()
        // Runs in the app-wide scope, so the report still goes out after the ViewModel is cleared.
        progressJob = PaopaoApp.instance.answerWriteScope.launch { reportProgress() }
    }

    /** 取消任何在飞的进度上报任务。 */
    fun cancelProgressReport() {
        progressJob?.cancel()
        progressJob = null
    }

    /** 计时考试总是可写；否则至少答过一题才持久化进度。 */
    private fun progressWritable(answeredCount: Int): Boolean = timedExam || answeredCount > 0

    /**
     * 答题进度续做：把整卷作答状态（选项/判断/填空）连同当前题号、剩余时间镜像到远端，
     * 退出后可「继续测试」恢复；上报失败时静默忽略。
     */
    private suspend fun reportProgress() {
        // Skips the report without a bank, a paper or a login, and while loading or after
        // submission.
        val bankId = subjectId; val pid = paperId
        if (bankId.isBlank() || pid.isBlank()) return
        if (session.token().isNullOrBlank()) return // 未登录丢弃
        val now = _ui.value; if (now.loading || now.paperSubmitted || now.summary != null) return
        // An untimed paper with no answered question reports nothing; a timed exam always reports.
        if (!progressWritable(now.answerMap.count { it.value.answered })) return
        val indexOrder = now.questions.map { it.id }
        if (indexOrder.isEmpty()) return
        // A single question id that is not numeric cancels the whole report.
        if (indexOrder.any { it.toLongOrNull() == null }) return
        // The index is clamped so that lastQid always names a loaded question.
        val indexNow = now.index.coerceIn(0, indexOrder.size - 1)
        val lastQid = indexOrder[indexNow]
        // A failed upload is ignored; the next snapshot schedules another attempt.
        runCatching {
            practice.putPracticeProgress(
                bankId, progressMode(), pid, lastQid, indexNow, indexOrder,
                if (showTimer) now.remainSec.coerceAtLeast(0) else null,
                progressAnswers(now),
            )
        }
    }

    /** 把当前有效作答（以题目 ID 为键）构造成远端镜像；无作答返回 null。 */
    private fun progressAnswers(s: PracticeUiState): Map<String, ProgressAnswerDto>? {
        // LinkedHashMap keeps the entries in answerMap's iteration order.
        val m = LinkedHashMap<String, ProgressAnswerDto>()
        for ((i, slot) in s.answerMap) {
            if (!slot.answered) continue
            val q = s.questions.getOrNull(i) ?: continue
            if (q.id.toLongOrNull() == null) continue // 非数字 ID 不上报
            val tp = PracticeJudge.normalizeType(q.type)
            // Each type fills only its own field. For example, a MULTIPLE selection of {2,0} gives
            // [0,2], a JUDGE value of 1 gives true and any other value gives false, and a SINGLE
            // with two selections gives null.
            m[q.id] = ProgressAnswerDto(
                single = if (tp == "SINGLE") slot.selected.singleOrNull() else null,
                multi = if (tp == "MULTIPLE") slot.selected.sorted().takeIf { it.isNotEmpty() } else null,
                judge = if (tp == "JUDGE") slot.judgeVal?.let { it == 1 } else null,
                fill = if (tp == "FILL" || tp == "SHORT") slot.fill.ifBlank { null } else null,
            )
        }
        // A map with no answers is sent as null rather than as an empty object.
        return m.takeIf { it.isNotEmpty() }
    }

    /** 远端镜像 → 内存 index→AnswerSlot。 */
    private fun restoreFromAnswers(
        questions: List<QuestionDto>,
        answers: Map<String, ProgressAnswerDto>,
    ): Map<Int, AnswerSlot> {
        // Maps server answers onto indexes of the current list by question id and judges them
        // again locally. Restored slots start unrevealed.
        val m = LinkedHashMap<Int, AnswerSlot>()
        questions.forEachIndexed { i, q ->
            val ans = answers[q.id] ?: return@forEachIndexed
            val tp = PracticeJudge.normalizeType(q.type)
            val selected: Set<Int> = when (tp) {
                "SINGLE" -> ans.single?.let { setOf(it) } ?: emptySet()
                "MULTIPLE" -> ans.multi?.toSet() ?: emptySet()
                else -> emptySet()
            }
            // true becomes 1 and false becomes 0, the same encoding setJudge uses.
            val judge = if (tp == "JUDGE") ans.judge?.let { if (it) 1 else 0 } else null
            val fill = if (tp == "FILL" || tp == "SHORT") ans.fill ?: "" else ""
            // An answer that is incomplete for its type is dropped.
            if (!PracticeJudge.isAnswered(q.type, fill, selected, judge)) return@forEachIndexed
            val ok = PracticeJudge.judge(q.type, q.answer, fill, selected, judge)
            m[i] = AnswerSlot(true, ok, selected, judge, fill, false)
        }
        return m
    }

    /** 清空远端进度记录。 */
    suspend fun clearPracticeProgress(bankId: String, paperId: String, mode: String): Boolean {
        // Sends a progress write with an empty question id. It returns true only if the call
        // completed without an exception.
        if (bankId.isBlank() || paperId.isBlank() || session.token().isNullOrBlank()) return false
        return runCatching { practice.putPracticeProgress(bankId, mode, paperId, "") }.isSuccess
    }

    /** 读取远端进度；失败返回 null。 */
    suspend fun fetchPracticeProgress(bankId: String, paperId: String, mode: String): PracticeProgressDto? {
        // Without a bank, a paper or a token, returns null without calling the server.
        if (bankId.isBlank() || paperId.isBlank() || session.token().isNullOrBlank()) return null
        return runCatching { practice.practiceProgress(bankId, mode, paperId) }.getOrNull()
    }

    /**
     * Reloads daily mode for the same subject with all other arguments empty, and fresh set to
     * false.
     */
    fun retryDaily() = load("daily", subjectId, "", "", "", "", "", "", false, false)

    /**
     * Shows the result of the check-in as text; only Done and AlreadyChecked set dailyCheckinDone.
     */
    fun dailyCheckin() {
        viewModelScope.launch {
            val token = session.token()
            if (token.isNullOrBlank()) {
                _ui.update { it.copy(dailyCheckinText = "请先登录后再打卡") }
                return@launch
            }
            when (val outcome = checkins.checkin(token)) {
                is CheckinStore.CheckinOutcome.Done ->
                    _ui.update { it.copy(dailyCheckinDone = true, dailyCheckinText = "已连续 ${outcome.streak} 天") }
                is CheckinStore.CheckinOutcome.AlreadyChecked ->
                    _ui.update { it.copy(dailyCheckinDone = true, dailyCheckinText = "今日已打卡") }
                is CheckinStore.CheckinOutcome.GoalNotReached ->
                    _ui.update { it.copy(dailyCheckinText = outcome.message) }
                is CheckinStore.CheckinOutcome.Failed ->
                    _ui.update { it.copy(dailyCheckinText = outcome.message) }
            }
        }
    }

    /**
     * Ignores out-of-range indexes and the current index. Before switching, it saves the draft
     * under the old index, then fills the inputs from the target's slot or empties them.
     */
    fun goTo(i: Int) {
        val q = _ui.value.questions
        if (i !in q.indices || i == _ui.value.index) return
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
                favored = q[i].id in favIds,
                error = null,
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
        if (!(answered || s.fill.isNotBlank() || s.selected.isNotEmpty() || s.judgeVal != null || s.revealed)) return
        val prev = s.answerMap[s.index]
        val slot = AnswerSlot(
            answered = answered || (prev?.answered == true),
            correct = when {
                s.revealed -> s.lastCorrect
                // For example, on an unsubmitted REAL exam paper a new answer keeps the previous
                // verdict, which is null for a new slot, so nothing is judged early.
                answered && (!paperMode || s.paperSubmitted || allowsReveal) ->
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
        // Blocked once the question is revealed or the paper has been submitted. In multiple mode
        // a tap toggles the option: {1} becomes {} when 1 is tapped again; single mode replaces
        // the selection.
        val s = _ui.value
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
        // Reads the updated state. Multiple-choice questions wait for an explicit submit, because
        // one tap does not finish the answer.
        if (allowsReveal && _ui.value.instantRevealPref && t != "MULTIPLE") {
            submitCurrent(advance = false, forceReveal = false)   // 自动触发，不强制进下一题
        }
    }

    /**
     * Stores 1 or 0 as setJudge was given; instant feedback judges it right away.
     */
    fun setJudge(v: Int) {
        val s = _ui.value
        if (s.revealed || s.paperSubmitted || s.summary != null) return
        // 判断题作答即记入 touchedIndexes。
        _ui.update { it.copy(judgeVal = v,
            touchedIndexes = it.touchedIndexes + it.index) }
        // allowsReveal 且开启即时反馈时立即判分。
        if (allowsReveal && _ui.value.instantRevealPref) submitCurrent(advance = false, forceReveal = false)
    }

    /**
     * Free text is never judged while the user types; judging waits for submitCurrent.
     */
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
        // A submitted paper is frozen; only a non-paper session can still change answers after
        // paperSubmitted.
        if (s.paperSubmitted && paperMode) return  // 已交卷等待揭晓

        val answered = PracticeJudge.isAnswered(q.type, s.fill, s.selected, s.judgeVal)
        if (!answered) {
            _ui.update { it.copy(error = "请先作答") }
            return
        }
        val t = PracticeJudge.normalizeType(q.type)
        val correct = PracticeJudge.judge(q.type, q.answer, s.fill, s.selected, s.judgeVal)
        val userAns = PracticeJudge.userAnswerText(q.type, s.fill, s.selected, s.judgeVal)

        // 组卷模式：交卷后或 allowsReveal 时揭晓；否则按即时反馈偏好、已交卷或强制揭晓决定。
        val reveal = if (paperMode) (s.paperSubmitted || allowsReveal) else (s.instantRevealPref || s.paperSubmitted || forceReveal)
        val slot = AnswerSlot(true, correct, s.selected, s.judgeVal, s.fill, reveal)
        _ui.update {
            it.copy(
                revealed = reveal,
                lastCorrect = correct,
                error = null,
                answerMap = it.answerMap + (it.index to slot),
            )
        }

        // Short answers and answers with a null verdict are not recorded here. Paper mode records
        // only when practicePaperMode is true.
        if ((!paperMode || practicePaperMode) && t != "SHORT" && correct != null) {
            // The answer is recorded again only if the slot was unanswered or its formatted text
            // changed, so resubmitting the same answer writes nothing.
            val prev = s.answerMap[s.index]
            if (prev?.answered != true || PracticeJudge.userAnswerText(q.type, prev.fill, prev.selected, prev.judgeVal) != userAns) {
                recordPracticeAnswer(q.id, correct, userAns, q)
            }
        }

        // Fill and short answers ask for an AI verdict only after they are revealed.
        if (reveal && (t == "FILL" || t == "SHORT") && userAns.isNotBlank()) {
            runAiJudge(q.id, userAns)
        }

        // Automatic moving on happens only outside paper mode, for revealed single-choice
        // questions with autoNext on, and not from the last question.
        if (advance || (!paperMode && !forceReveal && s.autoNext && t == "SINGLE" && reveal &&
                s.index < s.questions.lastIndex)) {
            if (advance) {
                goTo(s.index + 1)
            } else {
                // 自动进下一题前稍作停顿。
                viewModelScope.launch {
                    // The index is read again after the pause, so if the user moved meanwhile, it
                    // moves on from the new position.
                    delay(800)
                    if (!isActive) return@launch
                    val cur = _ui.value
                    if (cur.index < cur.questions.lastIndex) goTo(cur.index + 1)
                }
            }
        }
        saveSnapshot()
    }

    /** 进入解析模式：先保存当前草稿，此后不再写入草稿。 */
    fun prepareReading() {
        // The draft must be saved before the flag is set, because persistCurrentDraft does nothing
        // while reading.
        persistCurrentDraft()
        readingMode = true
    }

    /**
     * Leaves reading mode and fills the input fields again from the stored slot, replacing
     * anything shown during reading.
     */
    fun resyncCurrentSlot() {
        readingMode = false
        val s = _ui.value
        val slot = s.answerMap[s.index]
        _ui.update {
            it.copy(
                selected = slot?.selected ?: emptySet(),
                judgeVal = slot?.judgeVal,
                fill = slot?.fill.orEmpty(),
                revealed = slot?.revealed == true,
                lastCorrect = slot?.correct,
            )
        }
    }

    /**
     * Unlike goTo, this does not save the draft or load the slot's inputs; only the index changes.
     * It fits views that edit through the indexed methods.
     */
    fun jumpTo(index: Int) {
        val questions = _ui.value.questions
        if (index !in questions.indices) return
        shownAt.getOrPut(questions[index].id) { System.currentTimeMillis() }
        _ui.update {
            it.copy(index = index)
        }
        saveSnapshot()
    }

    /**
     * Edits any question's slot directly in answerMap without going through the current input
     * fields. A revealed slot cannot be changed.
     */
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

    /**
     * Only stores the text, without marking the slot answered or judging it; confirmAt does that.
     */
    fun setFillAt(index: Int, text: String) {
        val s0 = _ui.value
        if (s0.paperSubmitted || s0.summary != null) return
        s0.questions.getOrNull(index) ?: return
        val slot = s0.answerMap[index]
        if (slot?.revealed == true) return
        _ui.update { s ->
            s.copy(
                answerMap = s.answerMap + (index to (slot ?: AnswerSlot()).copy(fill = text)),
            )
        }
    }

    /**
     * Needs an existing, complete slot. explicitConfirm makes a non-paper answer reveal even with
     * instant reveal off.
     */
    fun confirmAt(index: Int) {
        val s0 = _ui.value
        if (s0.paperSubmitted || s0.summary != null) return
        val q = s0.questions.getOrNull(index) ?: return
        val slot = s0.answerMap[index] ?: return
        if (slot.revealed) return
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

    /**
     * Reveals only a slot that is answered and still hidden, then asks for an AI verdict on
     * non-blank fill or short text.
     */
    fun revealAt(index: Int) {
        val s0 = _ui.value
        val slot0 = s0.answerMap[index] ?: return
        if (!slot0.answered || slot0.revealed) return
        val q0 = s0.questions.getOrNull(index)
        _ui.update {
            it.copy(
                answerMap = s0.answerMap + (index to slot0.copy(revealed = true)),
            )
        }
        if (q0 != null && PracticeJudge.normalizeType(q0.type) in setOf("FILL", "SHORT") &&
            slot0.fill.isNotBlank()
        ) {
            runAiJudge(q0.id, slot0.fill)
        }
        saveSnapshot()
    }

    /**
     * An incomplete answer is stored without judging, keeping the previous slot's answered,
     * correct and revealed flags. A complete answer is judged, stored, possibly recorded, and
     * possibly revealed.
     */
    private fun applyAnswerAt(
        index: Int,
        q: QuestionDto,
        selected: Set<Int>,
        judgeVal: Int?,
        fill: String,
        explicitConfirm: Boolean = false,
    ) {
        val prevSlot = _ui.value.answerMap[index]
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
        // Records only if the slot was unanswered or the formatted answer changed.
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

    /**
     * Adds the stored tick seconds to the seconds since the question was first shown, clamped to
     * between 1 and 21600. A question shown 0.3 s ago with no ticks reports 1.
     */
    private fun chapterSeconds(qid: String): Int {
        val base = questionSeconds[qid] ?: 0
        val cur = shownAt[qid]?.let {
            ((System.currentTimeMillis() - it) / 1000L).toInt().coerceAtLeast(0)
        } ?: 0
        return (base + cur).coerceIn(1, 21_600)
    }

    private val reportMode: String
        get() = if (paperMode) _ui.value.examMode.ifBlank { "CHAPTER" } else "CHAPTER"

    /**
     * The seconds are computed once, when this is called. The remote record is always sent; the
     * local LFCS write happens only when the question has a non-blank uid.
     */
    private fun recordPracticeAnswer(
        qid: String,
        correct: Boolean,
        formatted: String,
        q: QuestionDto? = null,
    ) {
        val subject = subjectId
        val seconds = chapterSeconds(qid)
        val mode = reportMode
        // Written in the app-wide scope and tracked, so finishing can wait for it and a remote
        // failure is only logged.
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
        // With no question or a blank uid, only the remote record is written.
        val uid = q?.uid?.takeIf { it.isNotBlank() } ?: return
        pendingAnswerWrites += PaopaoApp.instance.answerWriteScope.launch {
            recordLfcsAnswer(
                bankId = subject,
                uid = uid,
                lfcsQ = q,
                correct = correct,
                used = seconds,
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

        // A non-paper answer that is complete but hidden moves on without being revealed. goTo
        // saves it through persistCurrentDraft.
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
        // Read as (paperMode && !allowsReveal) || revealed: these cases only move forward, or
        // finish on the last question.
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
        // An unrevealed fill or short answer is submitted and revealed, then moves to the next
        // question.
        if (t == "FILL" || t == "SHORT") {
            submitCurrent(true)
            return
        }
        // An unrevealed choice or judge question just moves on, and goTo saves whatever was
        // entered.
        if (s.index < s.questions.lastIndex) {
            goTo(s.index + 1)
        } else if (practicePaperMode) {
            finishPractice()
        }
    }

    /** 章节练习完成：等待作答写入，清空快照，提示完成。 */
    fun finishChapterPaper() {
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
        // submitting is set inside the coroutine below, which blocks a second submission while
        // this one runs.
        if (current.submitting || current.summary != null) return
        val q = current.questions.getOrNull(current.index)
        var finalMap = current.answerMap
        // The draft on screen is judged and added unless reading mode is on.
        if (!readingMode && q != null && PracticeJudge.isAnswered(q.type, current.fill, current.selected, current.judgeVal)) {
            val cur = AnswerSlot(
                answered = true,
                correct = PracticeJudge.judge(q.type, q.answer, current.fill, current.selected, current.judgeVal),
                selected = current.selected, judgeVal = current.judgeVal, fill = current.fill,
            )
            finalMap = finalMap + (current.index to cur)
        }
        // Only indexes inside the question list are counted, so extra keys in the map are not
        // counted.
        val answeredCount = run {
            var n = 0
            for (i in current.questions.indices) {
                val slot = finalMap[i]
                if (slot?.answered == true || (i == current.index && q != null && PracticeJudge.isAnswered(q.type, current.fill, current.selected, current.judgeVal))) n++
            }
            n
        }
        if (!allowEmpty && answeredCount == 0) {
            _ui.update { it.copy(error = "请先作答再交卷") }
            return
        }

        // Stops the countdown, so it cannot start a second submit, and drops any pending progress
        // report.
        timerJob?.cancel(); progressJob?.cancel()

        val answerMap = finalMap
        viewModelScope.launch {
            _ui.update { it.copy(error = "交卷中…", submitting = true, answerMap = answerMap) }
            val token = session.token()
            // 交卷时补判未结算的主观题
            judgePendingSubjectiveAtSubmit(token, answerMap)
            val state = _ui.value
            // 构建提交结果行
            val rows = state.questions.mapIndexed { i, dtoQ ->
                val slot = answerMap[i]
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
            val userAnsChanged = q != null && cur0 != null && (prev0 == null || !prev0.answered ||
                PracticeJudge.userAnswerText(q.type, prev0.fill, prev0.selected, prev0.judgeVal) !=
                PracticeJudge.userAnswerText(q.type, cur0.fill, cur0.selected, cur0.judgeVal))
            if (practicePaperMode && q != null && !readingMode && userAnsChanged) {
                val slot = answerMap[current.index]
                val judged = slot?.correct
                if (slot != null && judged != null && PracticeJudge.normalizeType(q.type) != "SHORT") {
                    recordPracticeAnswer(
                        q.id, judged,
                        PracticeJudge.userAnswerText(q.type, slot.fill, slot.selected, slot.judgeVal), q
                    )
                }
            }
            // 练习模式：交卷前等待作答写入完成
            if (practicePaperMode) pendingAnswerWrites.joinAll()
            // 计时考试：上传作答记录
            if (timedExam && subjectId.isNotBlank() && !token.isNullOrBlank()) {
                val subm = _ui.value
                val mode = if (subm.examMode == "REAL") "REAL" else "MOCK"
                val elapsed = subm.elapsedSec.takeIf { it > 0 } ?: ((System.currentTimeMillis() - sessionStartAt) / 1000L).toInt()
                val result = runCatching {
                    practice.submitRecords(subjectId, records, mode, elapsed, current.questions.size, paperId)
                }
                val e = result.exceptionOrNull()
                // On failure the error is shown and submitting returns to false, so submitPaper
                // can be called again.
                if (e != null) {
                    _ui.update { it.copy(error = e.message ?: "交卷失败", submitting = false) }
                    return@launch
                }
            }
            val summary = buildSummary(answerMap)
            flushStudyTime()
            clearSnapshot()
            // Every slot is marked revealed so the result view treats all answers as final.
            _ui.update { it.copy(paperSubmitted = true, error = null, finished = true, submitting = false,
                answerMap = answerMap.mapValues { (_, s) -> s.copy(revealed = true) }, paused = false, summary = summary) }
        }
    }

    fun finishPractice() {
        val cur = _ui.value.summary
        if (cur != null) return
        // Captured before the draft is saved, so the comparison below can tell whether the current
        // answer changed.
        val before = _ui.value.let { it.answerMap[it.index] }
        persistCurrentDraft()
        val prev = _ui.value
        val answers = prev.answerMap
        // With no answered slot, the session is not finished and only an error is shown.
        val anyAnswered = answers.values.any { it.answered }
        if (!anyAnswered) {
            _ui.update { it.copy(error = "请先作答再完成") }
            return
        }
        // In paper mode the answer on screen is recorded here before the summary, unless it was
        // already recorded with the same text; short-answer questions are left out of this record.
        if (practicePaperMode) {
            val q = prev.questions.getOrNull(prev.index)
            val a = answers[prev.index]
            if (q != null && a?.answered == true && a.correct != null &&
                PracticeJudge.normalizeType(q.type) != "SHORT" && (before == null || !before.answered ||
                    PracticeJudge.userAnswerText(q.type, before.fill, before.selected, before.judgeVal) !=
                    PracticeJudge.userAnswerText(q.type, a.fill, a.selected, a.judgeVal))
            ) {
                recordPracticeAnswer(q.id, a.correct, PracticeJudge.userAnswerText(q.type, a.fill, a.selected, a.judgeVal), q)
            }
        }
        // The summary is built from the answers stored just above, including the draft.
        timerJob?.cancel()
        val summary = buildSummary(answers)
        flushStudyTime()
        clearSnapshot()
        // Every slot is forced to revealed so the review shows each verdict, whatever the reveal
        // setting.
        val locked = answers.mapValues { it.value.copy(revealed = true) }
        _ui.update {
            it.copy(
                revealed = true, error = null, paperSubmitted = true,
                answerMap = locked, sheetOpen = false, summary = summary,
            )
        }
    }

    /**
     * SubmitRecords.pick decides each verdict. An answered question whose verdict is null counts
     * as neither correct nor wrong.
     */
    private fun buildSummary(answers: Map<Int, AnswerSlot>): SubmitSummary {
        val ui = _ui.value
        val questions = ui.questions
        val rowResults =
            questions.mapIndexed { i, q ->
                val a = answers[i]
                SubmitRecords.pick(
                    SubmitRecords.Row(
                        questionId = q.id,
                        type = q.type,
                        answered = a?.answered == true,
                        correct = a?.correct,
                        userAnswer =
                            if (a?.answered == true) PracticeJudge.userAnswerText(q.type, a.fill, a.selected, a.judgeVal) else "",
                        aiCorrect = ui.aiJudge[q.id]?.correct,
                    ),
                )?.isCorrect
            }
        val items = questions.mapIndexed { i, q ->
            val a = answers[i]
            val answered = a?.answered == true
            ResultItem(
                index = i,
                question = q,
                userAnswer = if (answered) PracticeJudge.userAnswerText(q.type, a!!.fill, a.selected, a.judgeVal) else "",
                correctAnswer = q.answer ?: "",
                answered = answered,
                isCorrect = rowResults[i] == true,
            )
        }
        val correctList = items.filterIndexed { i, _ -> rowResults[i] == true }
        val wrongList = items.filterIndexed { i, _ -> rowResults[i] == false }
        val skippedList = items.filter { !it.answered }
        val total = items.size
        // Rounds the percentage correct; 7 of 9 gives 77.8, which becomes 78. An empty list gives
        // 0.
        val scoreRate = if (total == 0) 0 else Math.round((correctList.size * 100f) / total)
        return SubmitSummary(scoreRate, total, correctList.size, wrongList.size, skippedList.size, correctList, wrongList, skippedList)
    }

    /**
     * Clears answers and the summary, sets the countdown back to the full duration and restarts it
     * for timed exams. Favourites and AI verdicts stay.
     */
    fun retryExam() {
        timerJob?.cancel()
        shownAt.clear()
        val secs = _ui.value.durationMinutes
        _ui.update {
            it.copy(
                index = 0, selected = emptySet(), judgeVal = null, fill = "", revealed = false,
                lastCorrect = null, error = null,
                remainSec = if (timedExam) secs * 60 else 0, paperSubmitted = false, finished = false,
                answerMap = emptyMap(), summary = null,
            )
        }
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
        // The new state is decided before the call. The local set changes only on success, so a
        // failure leaves favIds as it was.
        val on = !favIds.contains(questionId)
        viewModelScope.launch {
            runCatching { practice.toggleFavorite(questionId, on) }
                .onSuccess {
                    favIds = if (on) favIds + questionId else favIds - questionId
                    val curQ = _ui.value.questions.getOrNull(_ui.value.index)?.id
                    // favored changes only if the user is still on that question.
                    _ui.update { it.copy(favIds = favIds, favored = if (curQ == questionId) on else it.favored) }
                }
                .onFailure { e -> _ui.update { it.copy(error = e.message ?: "收藏失败") } }
        }
    }

    fun setSheetOpen(open: Boolean) {
        // Opening jumps to the page holding the current question; closing keeps the page.
        _ui.update { it.copy(sheetOpen = open, sheetPage = if (open) (it.index / SHEET_PAGE) else it.sheetPage) }
    }

    fun setSheetPage(page: Int) {
        _ui.update { it.copy(sheetPage = page) }
    }

    fun setSettingsOpen(open: Boolean) {
        _ui.update { it.copy(settingsOpen = open) }
    }

    /**
     * Applies the preferences to the screen only after the settings update has finished.
     */
    fun updatePracticeSetting(mutate: (UserSettings) -> Unit) {
        viewModelScope.launch {
            userSettings.update(session.token(), mutate)
            applyPracticePrefs()
        }
    }

    private fun applyPracticePrefs() {
        val s = userSettings.settings.value.practice
        _ui.update {
            it.copy(
                instantRevealPref = s.instantReveal,
                autoNext = s.autoNext,
                fontSizeScale = when (s.fontSize) {
                    "sm" -> 0.92f
                    "lg" -> 1.15f
                    else -> 1f
                },
            )
        }
    }

    fun setReportOpen(open: Boolean) {
        // Opening or closing the panel clears any tip left from an earlier submission.
        _ui.update { it.copy(reportOpen = open, tip = null) }
    }

    // ——— 纠错反馈 ———
    fun setReportKind(kind: String) = _ui.update { it.copy(reportKind = kind) }
    fun setReportContent(c: String) = _ui.update { it.copy(reportContent = c) }
    /** 针对某题发起纠错，并打开纠错面板。 */
    fun reportAt(questionId: String) = _ui.update { it.copy(reportOpen = true, reportTargetId = questionId) }

    /** 提交纠错；内容少于 4 个字时只给出提示。 */
    fun submitReport() {
        val s = _ui.value
        // Uses the target id if it names a loaded question, otherwise the current question; with
        // neither, nothing is sent.
        val qid = s.questions.find { it.id == s.reportTargetId }?.id
            ?: s.questions.getOrNull(s.index)?.id ?: return
        // Spaces inside the text count, so "ab  c" (five characters after trim) passes.
        if (s.reportContent.trim().length < 4) { _ui.update { it.copy(tip = "请至少写 4 个字") }; return }
        viewModelScope.launch {
            runCatching { practice.reportQuestion(qid, s.reportKind, s.reportContent.trim()) }
                .onSuccess { _ui.update { it.copy(tip = "已提交纠错", reportOpen = false, reportContent = "", reportTargetId = null) } }
                .onFailure { e -> _ui.update { it.copy(tip = e.message ?: "提交失败") } }
        }
    }

    /**
     * saveSnapshot runs before super.onCleared cancels viewModelScope. flushStudyTime uses the
     * app-wide scope, so its upload outlives this ViewModel.
     */
    override fun onCleared() {
        timerJob?.cancel()
        studyTickJob?.cancel()
        runCatching { saveSnapshot() }   // 离开前保存快照，失败也不影响后续清理
        flushStudyTime() // 写入最后一段累计学习时间
        super.onCleared()
    }
}
