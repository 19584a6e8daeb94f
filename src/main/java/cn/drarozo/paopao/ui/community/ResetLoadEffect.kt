/*
 * Wraps one loadCommunityScreen call as a suspend () -> Unit over the exam id and seven shared
 * MutableState holders, taking the final flag from failedReset when it runs.
 */
package cn.drarozo.paopao.ui.community

import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.data.CommunityTopic

private class ResetLoadEffect(
    private val failedReset: MutableState<Boolean>,
    private val examId: String,
    private val busy: MutableState<Boolean>,
    private val cursor: MutableState<String?>,
    private val loaded: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val rows: MutableState<List<CommunityTopic>>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // This is read at invocation rather than at construction, so any later change to
        // failedReset is picked up.
        val reset = failedReset.value
        loadCommunityScreen(examId, busy, cursor, loaded, refreshing, failedReset, error, rows, reset)
    }
}
