package cn.drarozo.paopao.ui.list

import cn.drarozo.paopao.data.ContinueSnapshot
import cn.drarozo.paopao.data.PaperDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Computes one paper's progress as (paper id, answered count, fetch failed); the count is null
 * exactly when the question fetch failed.
 */
internal class PaperProgressJob(
    private val semaphore: Semaphore,
    private val paper: PaperDto,
    private val answered: Set<String>,
    private val snapshot: ContinueSnapshot?,
) : suspend CoroutineScope.() -> Triple<String, Int?, Boolean> {
    override suspend fun invoke(scope: CoroutineScope): Triple<String, Int?, Boolean> {
        // Only the question fetch is throttled; counting runs after the permit is released.
        val questions = semaphore.withPermit {
            runCatching { practiceRepo2().paperQuestions(paper.id).second }.getOrNull()
        }
        // A question counts once if its id or non-null uid was answered, or its position is in the
        // snapshot for this same paper.
        val doneCount = questions?.withIndex()?.count { (index, question) ->
            question.id in answered ||
                (question.uid != null && question.uid in answered) ||
                (snapshot?.paperId == paper.id && index in snapshot.answeredIndexes)
        }
        return Triple(paper.id, doneCount, questions == null)
    }
}
