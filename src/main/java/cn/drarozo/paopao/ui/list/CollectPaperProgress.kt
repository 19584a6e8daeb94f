/*
 * Starts one async progress fetch for each paper that is unlocked, has questions and was not
 * restarted, all sharing one semaphore. Returns their triples in list order once every fetch
 * finishes. Skipped papers produce no entry.
 */
package cn.drarozo.paopao.ui.list

import cn.drarozo.paopao.data.ContinueSnapshot
import cn.drarozo.paopao.data.PaperDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal suspend fun collectPaperProgress(
    scope: CoroutineScope,
    papers: List<PaperDto>,
    semaphore: Semaphore,
    answered: Set<String>,
    snapshot: ContinueSnapshot?,
): List<Triple<String, Int?, Boolean>> =
        papers.filter { !it.locked && (it.questionCount ?: 0) > 0 && !it.practiceRestarted }
            .map { paper -> scope.async { fetchPaperProgress(semaphore, paper, answered, snapshot) } }
            .awaitAll()
