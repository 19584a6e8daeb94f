package cn.drarozo.paopao.ui.practice

/** 单题主观题 AI 批改，返回 (题 id, 批改结果)。供 [judgeChunk] 并发调用。 */
suspend fun PracticeViewModel.judgeOneSubjective(
    id: String, ua: String,
): Pair<String, AiJudgeUi?> = id to requestAiJudge(id, ua)
