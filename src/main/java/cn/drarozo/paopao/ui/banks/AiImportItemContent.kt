/*
 * Renders the AI import task at a list index as a TaskCard. Its retry and delete actions call the
 * repository in the given coroutine scope, put any failure message into tip, then reload the
 * tasks.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.drarozo.paopao.data.AiImportTaskItem
import cn.drarozo.paopao.data.AiRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AiImportItemContent(
    private val items: List<AiImportTaskItem>,
    private val coroutineScope: CoroutineScope,
    private val ai: AiRepository,
    private val loadTasks: () -> Unit,
    private val tip: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items.get(index)
        // Remembered against these inputs so that recomposition reuses the same lambda, while a
        // different item or scope builds a fresh one.
        val onRetry = remember<() -> Unit>(coroutineScope, ai, item, loadTasks) {
            {
                coroutineScope.launch {
                    runCatching { ai.retry(item.id) }.onFailure { tip.value = it.message }
                    // Reload runs after runCatching whether the call succeeded or failed, so the
                    // list is refreshed either way.
                    loadTasks()
                }
            }
        }
        val onDelete = remember<() -> Unit>(coroutineScope, ai, item, loadTasks) {
            {
                coroutineScope.launch {
                    runCatching { ai.deleteTask(item.id) }.onFailure { tip.value = it.message }
                    loadTasks()
                }
            }
        }
        TaskCard(item, onRetry, onDelete)
    }
}
