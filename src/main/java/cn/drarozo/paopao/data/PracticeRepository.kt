package cn.drarozo.paopao.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

/**
 * encodeDefaults = false leaves fields still at their default out of the encoded answers.
 */
private val progressAnswersJson = Json { encodeDefaults = false }

private const val QUESTIONS_PAGE_SIZE = 500
/**
 * Unused here.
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
    put("mode", mode)
    put("scopeId", scopeId)
    put("lastQuestionId", lastQuestionId)
    // Null optional values omit their key rather than sending JSON null.
    lastIndex?.let { put("lastIndex", it) }
    if (restart) put("restart", true)
    if (sheetIds.isNotEmpty()) put("sheetIds", buildJsonArray { sheetIds.forEach { add(JsonPrimitive(it)) } })
    // Answers are sent only with a non-empty lastQuestionId and at least one entry; a null or
    // empty map omits the key.
    if (lastQuestionId.isNotEmpty() && !answers.isNullOrEmpty()) {
        put("answers", progressAnswersJson.encodeToJsonElement(answers))
    }
    remainingSeconds?.let { put("remainingSeconds", it) }
}
