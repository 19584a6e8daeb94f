/*
 * Counts how many of a paper's questions are already done. It returns the paper id, that count,
 * and whether loading the questions failed.
 */
package cn.drarozo.paopao.ui.list

import cn.drarozo.paopao.data.ContinueSnapshot
import cn.drarozo.paopao.data.PaperDto
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun fetchPaperProgress(
    semaphore: Semaphore,
    paper: PaperDto,
    answered: Set<String>,
    snapshot: ContinueSnapshot?,
): Triple<String, Int?, Boolean> {
    return run {
        // Only the question fetch is throttled; counting runs after the permit is released.
        val questions = semaphore.withPermit {
            // Any exception becomes null, which gives a null count and true as the third element.
            runCatching { practiceRepo().paperQuestions(paper.id).second }.getOrNull()
        }
        // A question counts if its id or uid is in answered. It also counts if the snapshot
        // belongs to this paper and lists its position, so index 3 in answeredIndexes counts
        // question 3 even when its id is not in answered.
        val doneCount = questions?.withIndex()?.count { (index, question) ->
            question.id in answered ||
                (question.uid != null && question.uid in answered) ||
                (snapshot?.paperId == paper.id && index in snapshot.answeredIndexes)
        }
        Triple(paper.id, doneCount, questions == null)
    }
}
