package cn.drarozo.paopao.ui.practice

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.drarozo.paopao.data.PracticeRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State lives only in _ui; every change goes through update, which rebuilds it with copy.
 */
class PracticeViewModel(
    app: Application,
    private val practice: PracticeRepository,
) : AndroidViewModel(app) {
    private var timerJob: Job? = null                                    // 计时器
    private var studyTickJob: Job? = null                                // 累计学习计时器

    private val _ui = MutableStateFlow(PracticeUiState())                 // 界面状态唯一真相

    // ——— 纠错反馈 ———
    fun setReportKind(kind: String) = _ui.update { it.copy(reportKind = kind) }
    fun setReportContent(c: String) = _ui.update { it.copy(reportContent = c) }
    /** 针对某题发起纠错，并打开纠错面板。 */
    fun reportAt(questionId: String) = _ui.update { it.copy(showReport = true, reportTargetId = questionId) }

    /** 提交纠错；内容少于 4 个字时只给出提示。 */
    fun submitReport() {
        val s = _ui.value
        // The reported question is reportTargetId when it matches a loaded question, else the one
        // at index; with neither, nothing is sent and no message is shown.
        val qid = s.questions.find { it.id == s.reportTargetId }?.id
            ?: s.questions.getOrNull(s.index)?.id ?: return
        // Length is counted after trimming, so whitespace-only input is rejected; the panel stays
        // open.
        if (s.reportContent.trim().length < 4) { _ui.update { it.copy(reportMessage = "请至少写 4 个字") }; return }
        // The state read above is used, so later edits to kind or content don't change this
        // submission.
        viewModelScope.launch {
            runCatching { practice.reportQuestion(qid, s.reportKind, s.reportContent.trim()) }
                .onSuccess { _ui.update { it.copy(reportMessage = "已提交纠错", showReport = false, reportContent = "", reportTargetId = null) } }
                .onFailure { e -> _ui.update { it.copy(reportMessage = e.message ?: "提交失败") } }
        }
    }

    override fun onCleared() {
        // Both timers are cancelled before saving, so no tick can change state during the
        // snapshot.
        timerJob?.cancel()
        studyTickJob?.cancel()
        runCatching { saveSnapshot() }   // 离开前保存快照，失败也不影响后续清理
        flushStudyTime() // 写入最后一段累计学习时间
        super.onCleared()
    }

    companion object {}

    enum class SessionEnd { Submit, Summarize, FlowFinish }
}
