/*
 * Holds the immutable state of the practice and exam screen: the question list and current index,
 * the in-progress answer inputs, paper-mode submission and answer-sheet flags, report-dialog
 * fields, daily-practice settings, and per-subject ID sets. Answers come from two maps keyed by
 * question index: answerMap for this session and historySlots for earlier records. touchedIndexes
 * records which indexes were changed this session. The helper methods merge the two maps, with
 * session answers taking precedence over history.
 */
package cn.drarozo.paopao.ui.practice

import cn.drarozo.paopao.data.QuestionDto

/** 练习页状态 */
data class PracticeUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val questions: List<QuestionDto> = emptyList(),
    val index: Int = 0,
    val selected: Set<Int> = emptySet(),
    val judgeVal: Int? = null,
    val fill: String = "",
    val revealed: Boolean = false,
    val lastCorrect: Boolean? = null,
    val favored: Boolean = false,
    val tip: String? = null,
    val remainSec: Int = 0,
    val paused: Boolean = false,
    val aiJudge: Map<String, AiJudgeUi> = emptyMap(),
    val elapsedSec: Int = 0,
    // —— paper mode ——
    val paperSubmitted: Boolean = false,
    val submitting: Boolean = false,
    val durationMinutes: Int = 120,
    val examMode: String = "CHAPTER",
    val paperTitle: String = "",
    val answerMap: Map<Int, AnswerSlot> = emptyMap(),
    val sheetOpen: Boolean = false,
    val sheetPage: Int = 0,
    val settingsOpen: Boolean = false,
    val reportOpen: Boolean = false,
    val reportKind: String = "TYPO",
    val reportContent: String = "",
    val reportTargetId: String? = null,
    /** 交卷后的提交结果 */
    val summary: SubmitSummary? = null,
    /** 每日练习模式 */
    val isDaily: Boolean = false,
    val instantRevealPref: Boolean = true,
    val autoNext: Boolean = false,
    val fontSizeScale: Float = 1f,
    val dailyCheckinText: String? = null,
    val dailyCheckinDone: Boolean = false,
    /** 科目标识 */
    val subjectLock: String = "",
    /** 付费科目 ID */
    val paySubjectId: String = "",
    /** 已答对题 ID */
    val doneIds: Set<String> = emptySet(),
    /** 收藏题 ID */
    val favIds: Set<String> = emptySet(),
    /** 历史作答记录 */
    val historySlots: Map<Int, AnswerSlot> = emptyMap(),
    // 本次 session 内已动过作答状态的题索引；用于区分"仅历史记录"与"用户本轮实际作答"。
    val touchedIndexes: Set<Int> = emptySet(),
    /** 本组练习/交卷已结束 */
    val finished: Boolean = false,
) {
    /** 某题的作答结果：本轮作答优先，否则取历史作答记录。 */
    fun slotAt(index: Int): AnswerSlot? =
        answerMap[index] ?: historySlots[index]

    /** 该题是否「仅有历史记录」（无本轮实际作答）。 */
    fun isHistoryOnly(index: Int): Boolean =
        index !in touchedIndexes && answerMap[index]?.answered != true && historySlots[index] != null

    /** 答题卡进度分子 = 本轮已答题索引 ∪ 历史作答题索引。 */
    fun getAnsweredCountWithHistory(): Int {
        // Only session slots whose answered flag is true are kept, so an unanswered entry in
        // answerMap counts only if history also has that index.
        val current = answerMap.filterValues { it.answered }
        // Adding the two key sets makes a set, so an index present in both counts once. For
        // example, current {0, 2} and history {2, 5} give {0, 2, 5}, size 3. History keys count
        // whatever their answered flag is.
        return (current.keys + historySlots.keys).size
    }
}
