package cn.drarozo.paopao.ui.banks

import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.data.AiImportTaskItem
import cn.drarozo.paopao.data.AiRepository

class AiImportTasksLoader(
    private val ai: AiRepository,
    private val bankId: String,
    private val tasks: MutableState<List<AiImportTaskItem>>
) {
    /**
     * This must run in a coroutine. On success it replaces the whole list with bankId's tasks.
     */
    suspend fun load() {
        // Failures are ignored; the current list stays as it is
        runCatching { tasks.value = ai.tasks(bankId) }
    }
}
