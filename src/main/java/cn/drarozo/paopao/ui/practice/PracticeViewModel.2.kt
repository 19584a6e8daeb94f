package cn.drarozo.paopao.ui.practice

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.CatalogRepository
import cn.drarozo.paopao.data.CheckinStore
import cn.drarozo.paopao.data.ContinuePracticeStore
import cn.drarozo.paopao.data.PracticeRepository
import cn.drarozo.paopao.data.SessionStore
import cn.drarozo.paopao.data.TelemetryRepository
import cn.drarozo.paopao.data.UserPapersRepository
import cn.drarozo.paopao.data.UserSettings
import cn.drarozo.paopao.data.UserSettingsStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PracticeViewModel(app: Application) : AndroidViewModel(app) {

    private var asExam = false
    private var isDailyMode = false
    private var loadJob: Job? = null
    private var pageSecondsAcc = 0  // 试卷页码累计秒
    private var progressJob: Job? = null  // 进度写入任务
    private var studyTickJob: Job? = null // 学习时长心跳
    private var timedExam = false               // 计时考试：决定计时/暂停与交卷结束方式
    private var timerJob: Job? = null   // 考试倒计时 tick

    /**
     * Each cast throws ClassCastException if the Application is not PaopaoApp, so the view model
     * fails at construction rather than later.
     */
    private val practice: PracticeRepository = (app as PaopaoApp).practice
    private val catalog: CatalogRepository = (app as PaopaoApp).catalog
    private val session: SessionStore = (app as PaopaoApp).sessionStore
    private val continueStore: ContinuePracticeStore = (app as PaopaoApp).continuePractice
    private val telemetry: TelemetryRepository = (app as PaopaoApp).telemetry
    private val userSettings: UserSettingsStore = (app as PaopaoApp).userSettings
    private val checkins: CheckinStore = (app as PaopaoApp).checkins
    private val userPapers: UserPapersRepository = (app as PaopaoApp).userPapers

    private val _ui = MutableStateFlow(PracticeUiState())
    val ui: StateFlow<PracticeUiState> = _ui.asStateFlow()

    private var mode: String = ""
    private var subjectId: String = ""
    private var chapterId: String = ""
    private var paperId: String = ""
    private var from: String = ""
    private var typeFilter: String = ""
    private var sortKey: String = ""
    /** 该模式下"提交前可查答案" */
    private var allowsReveal: Boolean = true
    private var favIds: Set<String> = emptySet()  // 收藏集快照

    /** 阅读模式：初值取自 App 级的阅读设置 */
    private var readingMode: Boolean = (app as PaopaoApp).practiceView.reading.value

    // session 内逐题停留时长统计
    private val shownAt = mutableMapOf<String, Long>()      // questionId -> 进入时刻 ms
    /** 本次 session 开始时刻 */
    private var sessionStartAt = System.currentTimeMillis()
    private val questionSeconds = mutableMapOf<String, Int>() // questionId -> 累计停留秒
    private val pendingAnswerWrites = mutableListOf<Job>() // 单题答案写入任务
    private var studyLastTickAt = System.currentTimeMillis()
    private val aiJudgeRequested = mutableSetOf<String>() // 已请求 AI 判题的题目

    /** 用户设置快照 */
    private val practiceSettings: StateFlow<UserSettings> = userSettings.settings

    /**
     * Mode checks ignore case; an empty or unknown mode matches none of the modes and ends by
     * Summarize.
     */
    val paperMode: Boolean get() = mode.equals("paper", ignoreCase = true)
    /**
     * An untimed paper counts as practice; it uses paper reveal rules but no timer.
     */
    private val practicePaperMode: Boolean get() = paperMode && !timedExam
    /**
     * Both subject and chapter modes show flow practice and history; other modes show neither.
     */
    val flowPracticeVisible: Boolean
        get() = mode.equals("subject", ignoreCase = true) || mode.equals("chapter", ignoreCase = true)
    val showHist: Boolean
        get() = mode.equals("subject", ignoreCase = true) || mode.equals("chapter", ignoreCase = true)
    /** 仅试卷模式下的计时考试显示计时 */
    val showTimer: Boolean get() = paperMode && timedExam
    /**
     * Pause is offered only for timed paper sessions whose examMode is REAL; MOCK and CHAPTER
     * exams keep running.
     */
    val canPause: Boolean get() = paperMode && timedExam && _ui.value.examMode == "REAL"

    /**
     * This reports only the mode setting; unlike canRevealNow it ignores whether the paper is
     * submitted.
     */
    val canRevealBeforeSubmit: Boolean get() = allowsReveal
    /** 是否允许现在查答案：试卷模式下交卷后或允许提前看；非试卷恒可查 */
    val canRevealNow: Boolean
        get() = if (paperMode) _ui.value.paperSubmitted || allowsReveal else true

    enum class SessionEnd { Submit, Summarize, FlowFinish }
    /**
     * Order matters: timedExam wins first, so a timed session always ends by Submit, and only
     * untimed paper sessions reach Summarize through practicePaperMode.
     */
    val sessionEnd: SessionEnd
        get() = when {
            timedExam -> SessionEnd.Submit
            practicePaperMode -> SessionEnd.Summarize
            flowPracticeVisible -> SessionEnd.FlowFinish
            else -> SessionEnd.Summarize
        }

    /**
     * Matching ignores case, and any other type, including an empty one, falls back to CHAPTER, so
     * the UI examMode only ever holds these three values.
     */
    private fun paperExamMode(examType: String): String = when (examType.uppercase()) {
        "REAL" -> "REAL"
        "MOCK" -> "MOCK"
        else -> "CHAPTER"
    }

    companion object {
        const val SHEET_PAGE = 50
    }

    /**
     * revealMode（是否即看对错/点评）：
     *  - 试卷：用户「允许提前看」或已交卷才露
     *  - 非试卷：用户开了快速模式或已交卷才露
     */
    val revealMode: Boolean
        get() = if (paperMode) _ui.value.paperSubmitted || allowsReveal // paper：用户「允许提前看」或已交卷才露
        else _ui.value.instantRevealPref || _ui.value.paperSubmitted // 练习非试卷：用户开了快速模式才即看，或已交卷后可看
}
