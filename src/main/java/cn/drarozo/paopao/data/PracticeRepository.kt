/*
 * Wraps practice endpoints as suspend calls on ApiClient: question, paper, wrong-question and
 * favorite reads, answer records, and saved progress. The paged reads share one loop shape that
 * adds rows until a short or empty page, a reached total, or a page cap. Responses are read
 * defensively, so malformed entries are dropped rather than failing the whole call. Progress
 * writes go through practiceProgressBody, which sends only the optional keys the caller set.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * With encodeDefaults off, any ProgressAnswerDto property still at its default value is left out
 * of the encoded answers.
 */
private val progressAnswersJson = Json { encodeDefaults = false }

private const val QUESTIONS_PAGE_SIZE = 500
/**
 * 400 pages of 500 caps one question fetch at 200,000 items.
 */
private const val MAX_QUESTION_PAGES = 400

fun practiceProgressBody(
    mode: String,
    scopeId: String,
    lastQuestionId: String,
    lastIndex: Int?,
    sheetIds: List<String>,
    remainingSeconds: Int?,
    answers: Map<String, ProgressAnswerDto>? = null,
    restart: Boolean = false
): JsonObject = buildJsonObject {
    // Optional keys are added only when they carry a value: lastIndex and remainingSeconds when
    // non-null, restart only when true, and sheetIds only when non-empty.
    put("mode", mode)
    put("scopeId", scopeId)
    put("lastQuestionId", lastQuestionId)
    lastIndex?.let { put("lastIndex", it) }
    if (restart) put("restart", true)
    if (sheetIds.isNotEmpty()) put("sheetIds", buildJsonArray { sheetIds.forEach { add(JsonPrimitive(it)) } })
    // Answers are sent only with a real position, so an empty lastQuestionId drops a filled map,
    // and a null or empty map adds no key.
    if (lastQuestionId.isNotEmpty() && !answers.isNullOrEmpty()) {
        put("answers", progressAnswersJson.encodeToJsonElement(answers))
    }
    remainingSeconds?.let { put("remainingSeconds", it) }
}

/**
 * 答题侧仓库。
 * 聚合多个端点：刷题、收藏、答题记录、进度存读、错题/收藏题集。
 */
class PracticeRepository(
    private val api: ApiClient,
    /** 已答题目 id 端点请求失败时的兜底来源：按数字题库 id 返回已答题目 id，由调用方注入。 */
    private val lfcsAnswerSource: (suspend (Long) -> Set<String>?)? = null,
) {
    /** 题库题目全量（分页拉取，单页不足 500 条即停，最多 400 页）。
     *  chapterId 非空时只拉该分类；空 = 全题。
     *  chronological 为 true 时倒序返回；shuffle 为 true 时打乱顺序返回。 */
    suspend fun fetchAllQuestions(
        bankId: String,
        chapterId: String = "",
        chronological: Boolean = false,
        shuffle: Boolean = false,
    ): List<QuestionDto> {
        val all = mutableListOf<QuestionDto>()
        var page = 1
        // Example: 1,200 questions come back as pages of 500, 500 and 200, and the short third
        // page stops the loop; exactly 1,000 costs a third, empty request.
        while (page <= MAX_QUESTION_PAGES) {
            // 单页不足 500 条视为最后一页。
            val path = buildString { append("banks/$bankId/questions?page=$page"); if (chapterId.isNotBlank()) append("&chapterId=$chapterId") }
            val items = api.asArray(api.get(path)).map { api.json.decodeFromJsonElement<QuestionDto>(it) }
            all += items
            if (items.size < QUESTIONS_PAGE_SIZE) break
            page++
        }
        // chronological wins when both flags are true; asReversed gives a reversed view of the
        // collected list, while shuffled builds a new one.
        return if (chronological) all.asReversed() else if (shuffle) all.shuffled() else all
    }

    /** 该题库「本人最近一次」答题记录（题目 id → 用户作答 +是否答对）。 */
    suspend fun latestAnswers(bankId: String): Map<String, HistoryAnswerDto> {
        val raw = api.get("answer-records/latest?bankId=$bankId")
        // A non-object response or a missing items array yields an empty map, not an error.
        val items = (raw as? JsonObject)?.get("items") as? JsonArray ?: return emptyMap()
        return items.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // Entries that are not objects, or whose questionId is missing or blank, are skipped.
            val qid = (o["questionId"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            HistoryAnswerDto(
                questionId = qid,
                correct = (o["correct"] as? JsonPrimitive)?.booleanOrNull ?: false,
                userAnswer = (o["userAnswer"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull,
            )
        }.associateBy { it.questionId }
    }

    /** 试卷详情（GET papers/{id}）。 */
    suspend fun paperDetail(paperId: String): PaperDetailDto =
        api.json.decodeFromJsonElement(api.get("papers/$paperId"))

    /** 试卷详情 + 其题目的展开形态（questions 优先，为空时取 paperQuestions[].question）。 */
    suspend fun paperQuestions(paperId: String): Pair<PaperDetailDto, List<QuestionDto>> {
        val paper = paperDetail(paperId)
        // Falls back to the nested question of each paperQuestions entry, skipping entries without
        // one.
        val qs = paper.questions.ifEmpty { paper.paperQuestions.mapNotNull { it.question } }
        return paper to qs
    }

    /** 错题练习：拉取错题作为练习题集。 */
    suspend fun wrongPracticeQuestions(bankId: String, from: String? = null): List<QuestionDto> {
        // bankId becomes the first query value; from is added only when non-blank.
        val q = buildString { append("$bankId&practice=1&limit=100"); if (!from.isNullOrBlank()) append("&from=$from") }
        return api.asArray(api.get("wrong-questions?bankId=$q")).map { api.json.decodeFromJsonElement<QuestionDto>(it) }
    }

    /** 错题记录分页拉取（每页 100 条，最多 10 页）。 */
    suspend fun wrongRows(bankId: String, from: String? = null): List<WrongQuestionRow> {
        val all = mutableListOf<WrongQuestionRow>()
        var page = 1
        // At most 10 pages of 100, so no more than 1,000 rows.
        while (page <= 10) {
            val q = buildString { append("$bankId&limit=100&page=$page"); if (!from.isNullOrBlank()) append("&from=$from") }
            // A non-object response ends paging but keeps the rows already collected.
            val obj = api.get("wrong-questions?bankId=$q") as? JsonObject ?: break
            val items = (obj["items"] as? JsonArray)?.map { api.json.decodeFromJsonElement<WrongQuestionRow>(it) }.orEmpty()
            all += items
            // A missing or non-numeric total falls back to the running count, which stops after
            // the first page. Example: total 250 reads 100, 100 and 50, then stops at 250.
            val total = (obj["total"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: all.size
            if (items.isEmpty() || all.size >= total) break
            page++
        }
        return all
    }

    /** 本库已答题目 id。
     *  请求失败时，若 bankId 为数字且注入了 lfcsAnswerSource，先读该来源（非空即返回），
     *  否则抛出原异常。 */
    suspend fun answeredQuestionIds(bankId: String): Set<String> {
        val lfcsId = bankId.toLongOrNull()
        val response = try {
            api.get("answer-records/answered-ids?bankId=$bankId")
        } catch (e: Throwable) {
            // The fallback applies only to a numeric bankId with an injected source; a null or
            // empty result rethrows the original error.
            val src = lfcsAnswerSource
            if (lfcsId != null && src != null) {
                src(lfcsId)?.takeIf { it.isNotEmpty() }?.let { return it }
            }
            throw e
        }
        val items = (response as? JsonObject)?.get("items") as? JsonArray ?: return emptySet()
        return items
            .mapNotNull { el -> runCatching { el.jsonPrimitive.contentOrNull }.getOrNull() ?: (el as? JsonPrimitive)?.contentOrNull }
            .filter { it.isNotBlank() }.toSet()
    }

    /** 收藏：整行记录，分页拉取（每页 100 条，最多 10 页）。 */
    suspend fun favoriteRows(bankId: String): List<FavoriteRow> {
        val all = mutableListOf<FavoriteRow>()
        var page = 1
        while (page <= 10) {
            // Same paging rules as wrongRows: up to 10 pages of 100, ending on a non-object
            // response, an empty page, or a reached total.
            val obj = api.get("favorites?bankId=$bankId&limit=100&page=$page") as? JsonObject ?: break
            val items = (obj["items"] as? JsonArray)?.map { api.json.decodeFromJsonElement<FavoriteRow>(it) }.orEmpty()
            all += items
            val total = (obj["total"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: all.size
            if (items.isEmpty() || all.size >= total) break
            page++
        }
        return all
    }

    /** 收藏的题目全文（无题目内容的行跳过）。 */
    suspend fun favQuestions(bankId: String): List<QuestionDto> =
        favoriteRows(bankId).mapNotNull { it.question }

    /** 收藏题目 id 集合。 */
    suspend fun favoriteIds(bankId: String): Set<String> =
        favoriteRows(bankId).mapNotNull { it.question?.id ?: it.questionId }.toSet()

    /** 切换收藏（POST/DELETE favorites）。 */
    suspend fun toggleFavorite(questionId: String, on: Boolean) {
        // Adding posts the id in the body, while removing names the question id in the path.
        if (on) api.post("favorites", api.obj("questionId" to questionId)) else api.delete("favorites/$questionId")
    }

    /** 题目纠错上报（POST question-reports）。 */
    suspend fun reportQuestion(questionId: String, kind: String, content: String) {
        api.post("question-reports", api.obj("questionId" to questionId, "kind" to kind, "content" to content))
    }

    /** 简答题 AI 评分（POST questions/{id}/ai-judge）。 */
    suspend fun aiJudge(questionId: String, userAnswer: String): JsonElement =
        api.post("questions/$questionId/ai-judge", api.obj("userAnswer" to userAnswer))

    /** 逐题记录答题结果（用时限制在 1..21600 秒）。 */
    suspend fun recordChapter(bankId: String, questionId: String, isCorrect: Boolean, userAnswer: String, usedSeconds: Int, mode: String = "CHAPTER") {
        // usedSeconds is clamped, so 0 becomes 1 and 30,000 becomes 21,600; the result is sent
        // under both isCorrect and correct.
        api.post("answer-records", api.obj(
            "bankId" to bankId, "questionId" to questionId, "userAnswer" to userAnswer, "isCorrect" to isCorrect,
            "correct" to isCorrect, "mode" to mode, "usedSeconds" to usedSeconds.coerceIn(1, 21600)))
    }

    /** 批量记录（POST answer-records/batch）；无记录且无试卷时不发送。 */
    suspend fun submitRecords(bankId: String, records: List<SubmitRecords.Item>, mode: String, usedSeconds: Int, totalCount: Int, paperId: String = "") {
        // A paper submission is still posted with no records, because a non-blank paperId alone is
        // enough.
        if (records.isEmpty() && paperId.isBlank()) return
        val body = buildJsonObject {
            put("bankId", bankId); if (paperId.isNotBlank()) put("paperId", paperId); put("mode", mode)
            // Negative values are raised to 0, so -5 seconds is sent as 0, and there is no upper
            // bound here.
            put("usedSeconds", usedSeconds.coerceAtLeast(0)); put("totalCount", totalCount.coerceAtLeast(0))
            put("records", buildJsonArray { records.forEach { r -> add(buildJsonObject { put("questionId", r.questionId); put("userAnswer", r.userAnswer); put("isCorrect", r.isCorrect) }) } })
        }
        api.post("answer-records/batch", body)
    }

    /** 读当前题库的进度（GET banks/{id}/practice-progress，按模式与范围）。 */
    suspend fun practiceProgress(bankId: String, mode: String, scopeId: String): PracticeProgressDto =
        api.json.decodeFromJsonElement(api.get("banks/$bankId/practice-progress?mode=$mode&scopeId=$scopeId"))

    /** 写进度（PUT banks/{id}/practice-progress），请求体由 practiceProgressBody 生成。 */
    suspend fun putPracticeProgress(bankId: String, mode: String, scopeId: String, lastQuestionId: String, lastIndex: Int? = null, sheetIds: List<String> = emptyList(), remainingSeconds: Int? = null, answers: Map<String, ProgressAnswerDto>? = null, restart: Boolean = false) {
        // Arguments are passed by position in practiceProgressBody's parameter order.
        api.put("banks/$bankId/practice-progress", practiceProgressBody(mode, scopeId, lastQuestionId, lastIndex, sheetIds, remainingSeconds, answers, restart))
    }
}
