/*
 * Wraps one loadCommunityScreen call as a suspend () -> Unit over the exam id and seven shared
 * MutableState holders; it differs from the initial and retry wrappers only in its final flag.
 */
package cn.drarozo.paopao.ui.community

import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.data.CommunityTopic

private class NextPageLoadEffect(
    private val examId: String,
    private val busy: MutableState<Boolean>,
    private val cursor: MutableState<String?>,
    private val loaded: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val failedReset: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val rows: MutableState<List<CommunityTopic>>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The final argument is fixed at false.
        loadCommunityScreen(examId, busy, cursor, loaded, refreshing, failedReset, error, rows, false)
    }
}
