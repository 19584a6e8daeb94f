package cn.drarozo.paopao.ui.practice

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.drarozo.paopao.data.ApiException
import cn.drarozo.paopao.data.PracticeJudge
import cn.drarozo.paopao.data.PracticeRepository
import cn.drarozo.paopao.data.QuestionDto
import cn.drarozo.paopao.data.WrongQuestionRow
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

data class AiJudgeUi(
    val loading: Boolean = false,
    val correct: Boolean? = null,
    val comment: String = "",
)

data class AnswerSlot(
    val answered: Boolean = false,
    val mc: Int? = null,
    val mcType: String = "SINGLE",
    val selected: Set<String> = emptySet(),
    val judgeVal: Boolean? = null,
    val fill: String = "",
)

private const val PAN = "全部"

class PracticeViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val SUBJECTIVE_CHUNK_SIZE = 4
    }

    private val practice: PracticeRepository = ServiceLocator.practiceRepository(application)
    private val _ui = MutableStateFlow(PracticeUiState(loading = true))
    val ui: StateFlow<PracticeUiState> = _ui

    private val aiJudgeRequested = mutableSetOf<String>()

    private fun filterByType(list: List<QuestionDto>, typeCn: String): List<QuestionDto> {
        if (typeCn.isBlank() || typeCn == PAN) return list
        return list.filter { PracticeJudge.typeLabel(it.type) == typeCn }
    }

    private fun filterWrongRows(rows: List<WrongQuestionRow>, typeCn: String): List<WrongQuestionRow> {
        if (typeCn.isBlank() || typeCn == PAN) {
            // With no type filter, a row stays if it has either an embedded question or a
            // non-blank id. With a type filter, a row needs its embedded question, because the
            // type is read from it.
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

    fun togglePause() {
        if (!canPause || _ui.value.paperSubmitted) return
        _ui.update { it.copy(paused = !it.paused) }
    }

    /** 对单道主观题发起 AI 判分；同一题只请求一次。 */
    fun runAiJudge(questionId: String, userAnswer: String) {
        // Marks the id before the request starts, so a second tap while the first call is still in
        // flight returns here and does not send a duplicate request. The id is never removed, so a
        // failed judgement is not retried through this path.
        if (aiJudgeRequested.contains(questionId)) return
        aiJudgeRequested.add(questionId)
        _ui.update { it.copy(aiJudge = it.aiJudge + (questionId to AiJudgeUi(loading = true))) }
        viewModelScope.launch {
            val entry = requestAiJudge(questionId, userAnswer)
            _ui.update { it.copy(aiJudge = it.aiJudge + (questionId to entry)) }
            recordShortVerdictIfNeeded(questionId, entry)
        }
    }

    private suspend fun requestAiJudge(questionId: String, userAnswer: String): AiJudgeUi {
        // Every failure becomes a comment-only entry with correct = null. The text of an
        // ApiException is shown, and any other exception gets the fixed fallback text.
        val result = runCatching { practice.aiJudge(questionId, userAnswer) }
        val res = result.getOrNull()
        return if (res != null) {
            // A response that is not an object, or that lacks these keys, gives correct = null and
            // an empty comment.
            val o = res as? JsonObject
            val correct = primitiveOf(o, "correct")?.booleanOrNull
            val comment = primitiveOf(o, "comment")?.contentOrNull.orEmpty()
            AiJudgeUi(loading = false, correct = correct, comment = comment)
        } else {
            val e = result.exceptionOrNull()
            AiJudgeUi(
                loading = false,
                comment = (e as? ApiException)?.message ?: "自动判分暂不可用，请对照解析自查",
            )
        }
    }

    private fun primitiveOf(o: JsonObject?, key: String): JsonPrimitive? =
        o?.get(key) as? JsonPrimitive

    /**
     * 对**已作答、尚无判分结果**的简答题逐题 AI 判分。
     *
     * 分批（每批 [SUBJECTIVE_CHUNK_SIZE] 题）并发请求，每批完成后更新判分结果与剩余题数。
     */
    private suspend fun judgePendingSubjectiveAtSubmit(
        instId: String?,
        snapshot: Map<Int, AnswerSlot>,
    ) {
        if (instId.isNullOrBlank()) return
        val state = _ui.value
        val pending = state.questions.mapIndexedNotNull { i, q ->
            when (PracticeJudge.normalizeType(q.type)) {
                "SHORT" -> {
                    val slot = snapshot[i]
                    if (slot == null || !slot.answered) return@mapIndexedNotNull null
                    // Skips questions that already have an entry, including ones still loading
                    // from runAiJudge, so a question judged during the attempt is not requested
                    // again at submit.
                    if (state.aiJudge.containsKey(q.id)) return@mapIndexedNotNull null
                    val ua = PracticeJudge.userAnswerText(
                        q.type, slot.fill, slot.selected, slot.judgeVal,
                    ).trim()
                    // An answer that trims to empty is not sent for judging and gets no aiJudge
                    // entry.
                    if (ua.isEmpty()) return@mapIndexedNotNull null
                    q.id to ua
                }
                else -> null
            }
        }
        if (pending.isEmpty()) return

        val total = pending.size
        var done = 0
        // 先把所有待判分题标成「判分中」，再发判分请求。
        _ui.update { s ->
            val queued = pending.associate { (id, _) -> id to AiJudgeUi(loading = true) }
            s.copy(aiJudge = s.aiJudge + queued)
        }
        for (chunk in pending.chunked(SUBJECTIVE_CHUNK_SIZE)) {
            // The remaining count is taken before the chunk runs. With 10 pending and a chunk size
            // of 4, the text reads 10, then 6, then 2.
            _ui.update { s -> s.copy(progressText = "判分中…（剩余 ${total - done} 题）") }
            // 同一批内的题目并发请求判分
            val entries = coroutineScope {
                chunk.map { (qid, ua) ->
                    async { qid to requestAiJudge(qid, ua) }
                }.awaitAll()
            }
            _ui.update { s -> s.copy(aiJudge = s.aiJudge + entries.toMap()) }
            entries.forEach { (qid, e) -> recordShortVerdictIfNeeded(qid, e) }
            done += chunk.size
        }
    }

}
