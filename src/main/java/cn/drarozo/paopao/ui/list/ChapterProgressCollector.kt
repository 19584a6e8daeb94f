package cn.drarozo.paopao.ui.list

import cn.drarozo.paopao.data.ContinueSnapshot
import cn.drarozo.paopao.data.PaperDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/**
 * Fetches progress only for papers that are unlocked, have at least one question and were not
 * restarted; others get no entry.
 */
internal class ChapterProgressCollector(
    private val papers: List<PaperDto>,
    private val semaphore: Semaphore,
    private val answered: Set<String>,
    private val snapshot: ContinueSnapshot?,
) : suspend CoroutineScope.() -> List<Triple<String, Int?, Boolean>> {
    override suspend fun invoke(scope: CoroutineScope): List<Triple<String, Int?, Boolean>> =
        papers.filter { !it.locked && (it.questionCount ?: 0) > 0 && !it.practiceRestarted }
            .map { paper -> scope.async(block = PaperProgressJob(semaphore, paper, answered, snapshot)) }
            .awaitAll()
}
