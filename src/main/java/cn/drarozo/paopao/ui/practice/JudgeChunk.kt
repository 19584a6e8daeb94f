package cn.drarozo.paopao.ui.practice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * 对一批待判题在 [scope] 内并发批改。
 * 等全部完成后按原顺序返回每题的 (题 id, 批改结果)。
 */
suspend fun PracticeViewModel.judgeChunk(
    scope: CoroutineScope,
    chunk: List<Pair<String, String>>,
): List<Pair<String, AiJudgeUi?>> =
    chunk.map { (id, ua) -> scope.async { judgeOneSubjective(id, ua) } }.awaitAll()
