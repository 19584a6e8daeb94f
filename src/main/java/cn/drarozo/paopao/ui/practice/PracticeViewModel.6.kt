package cn.drarozo.paopao.ui.practice

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.PracticeJudge
import cn.drarozo.paopao.data.PracticeProgressDto
import cn.drarozo.paopao.data.PracticeRepository
import cn.drarozo.paopao.data.ProgressAnswerDto
import cn.drarozo.paopao.data.QuestionDto
import cn.drarozo.paopao.data.SessionStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PracticeViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    private var progressJob: Job? = null
    private lateinit var practice: PracticeRepository
    private lateinit var session: SessionStore
    private var subjectId: String = ""
    private var paperId: String = ""

    private val _ui = MutableStateFlow(PracticeUiState())
    /** 试卷模式下立即上报一次进度（先取消在飞的上报任务）。 */
    fun flushProgressNow() {
        if (!paperMode) return
        // Cancelling first means only the newest snapshot is sent, and an older report cannot land
        // after it.
        progressJob?.cancel()
        // Runs in the app-wide write scope, not the view model's own, so a flush that starts as
        // the screen closes can still finish.
        progressJob = PaopaoApp.instance.answerWriteScope.launch { reportProgress() }
    }

    /** 取消任何在飞的进度上报任务。 */
    fun cancelProgressReport() {
        progressJob?.cancel()
        progressJob = null
    }

    private var timedExam = false
    /** 计时考试总是可写；否则至少答过一题才持久化进度。 */
    private fun progressWritable(answeredCount: Int): Boolean = timedExam || answeredCount > 0

    /**
     * 答题进度续做：把整卷作答状态（选项/判断/填空）连同当前题号、剩余时间镜像到远端，
     * 退出后可「继续测试」恢复；上报失败时静默忽略。
     */
    private suspend fun reportProgress() {
        val bankId = subjectId; val pid = paperId
        if (bankId.isBlank() || pid.isBlank()) return
        if (session.token().isNullOrBlank()) return // 未登录丢弃
        // Nothing is written while loading, after the paper is submitted, or once a summary is
        // shown, so a finished paper is never written back as in progress.
        val now = _ui.value; if (now.loading || now.paperSubmitted || now.summary != null) return
        if (!progressWritable(now.answerMap.count { it.value.answered })) return
        val indexOrder = now.questions.map { it.id }
        if (indexOrder.isEmpty()) return
        // Progress is written only when every question ID parses as a number; one non-numeric ID
        // drops the whole report, not just that question.
        if (indexOrder.any { it.toLongOrNull() == null }) return
        // Keeps a stale or out-of-range index inside the list, so lastQid always names a real
        // question; the list is known to be non-empty here.
        val indexNow = now.index.coerceIn(0, indexOrder.size - 1)
        val lastQid = indexOrder[indexNow]
        // Network or server failures are swallowed here, so a failed report never reaches the
        // user.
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
        val m = LinkedHashMap<String, ProgressAnswerDto>()
        for ((i, slot) in s.answerMap) {
            if (!slot.answered) continue
            val q = s.questions.getOrNull(i) ?: continue
            if (q.id.toLongOrNull() == null) continue // 非数字 ID 不上报
            val tp = PracticeJudge.normalizeType(q.type)
            m[q.id] = ProgressAnswerDto(
                single = if (tp == "SINGLE") slot.selected.singleOrNull() else null,
                multi = if (tp == "MULTIPLE") slot.selected.sorted().takeIf { it.isNotEmpty() } else null,
                judge = if (tp == "JUDGE") slot.judgeVal?.let { it == 1 } else null,
                fill = if (tp == "FILL" || tp == "SHORT") slot.fill.ifBlank { null } else null,
            )
        }
        // An empty map becomes null, so "no answers" is sent as an absent field.
        return m.takeIf { it.isNotEmpty() }
    }

    /** 远端镜像 → 内存 index→AnswerSlot。 */
    private fun restoreFromAnswers(
        questions: List<QuestionDto>,
        answers: Map<String, ProgressAnswerDto>,
    ): Map<Int, AnswerSlot> {
        val m = LinkedHashMap<Int, AnswerSlot>()
        questions.forEachIndexed { i, q ->
            val ans = answers[q.id] ?: return@forEachIndexed
            val tp = PracticeJudge.normalizeType(q.type)
            val selected: Set<Int> = when (tp) {
                "SINGLE" -> ans.single?.let { setOf(it) } ?: emptySet()
                "MULTIPLE" -> ans.multi?.toSet() ?: emptySet()
                else -> emptySet()
            }
            val judge = if (tp == "JUDGE") ans.judge?.let { if (it) 1 else 0 } else null
            val fill = if (tp == "FILL" || tp == "SHORT") ans.fill ?: "" else ""
            // Slots that restore as unanswered are skipped, so they stay absent from the map
            // rather than held as empty entries.
            if (!PracticeJudge.isAnswered(q.type, fill, selected, judge)) return@forEachIndexed
            val ok = PracticeJudge.judge(q.type, q.answer, fill, selected, judge)
            // Correctness is judged again against the local answer key, not taken from the remote
            // record.
            m[i] = AnswerSlot(true, ok, selected, judge, fill, false)
        }
        return m
    }

    /** 清空远端进度记录。 */
    suspend fun clearPracticeProgress(bankId: String, paperId: String, mode: String): Boolean {
        if (bankId.isBlank() || paperId.isBlank() || session.token().isNullOrBlank()) return false
        // Writing an empty last-question ID with no other fields is how the remote record is
        // cleared.
        return runCatching { practice.putPracticeProgress(bankId, mode, paperId, "") }.isSuccess
    }

    /** 读取远端进度；失败返回 null。 */
    suspend fun fetchPracticeProgress(bankId: String, paperId: String, mode: String): PracticeProgressDto? {
        if (bankId.isBlank() || paperId.isBlank() || session.token().isNullOrBlank()) return null
        return runCatching { practice.practiceProgress(bankId, mode, paperId) }.getOrNull()
    }

    fun retryDaily() = load("daily", subjectId, "", "", "")
}
