/*
 * Calls the server's AI endpoints for a question bank through the shared ApiClient: optimizing one
 * question, uploading a file for AI parsing, and listing, inspecting, retrying, deleting and
 * importing AI import tasks. Most reads turn an unexpected response shape into null, an empty
 * object or an empty list instead of throwing. Each method is a single independent request keyed
 * by bank or task id.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.json.*

class AiRepository(private val api: ApiClient) {

    // Every field defaults to empty, so a proposal missing some keys still builds, with blank
    // values.
    data class Proposal(
        val stem: String = "",
        val options: List<String> = emptyList(),
        val answer: String = "",
        val analysis: String = "",
        val difficulty: String = "",
        val tags: List<String> = emptyList(),
        val notes: String = "",
    )

    suspend fun optimize(bankId: String, questionId: String): Proposal? {
        val r = api.post("banks/$bankId/questions/$questionId/ai-optimize")
        val obj = r as? JsonObject ?: return null
        /**
         * A JSON boolean true and the string "true" both have content "true" and pass; a missing
         * key or any other value returns null.
         */
        if ((obj["ok"] as? JsonPrimitive)?.contentOrNull != "true") return null
        val p = obj["proposal"] as? JsonObject ?: return null
        return Proposal(
            stem = (p["stem"] as? JsonPrimitive)?.contentOrNull ?: "",
            options = runCatching {
                // A missing key becomes an empty object for asArray; if asArray or decoding any
                // element throws, the whole list falls back to empty, so one non-string entry
                // drops all options.
                api.asArray(p["options"] ?: JsonObject(emptyMap()))
                    .map { api.json.decodeFromJsonElement<String>(it) }
            }.getOrDefault(emptyList()),
            answer = (p["answer"] as? JsonPrimitive)?.contentOrNull ?: "",
            analysis = (p["analysis"] as? JsonPrimitive)?.contentOrNull ?: "",
            difficulty = (p["difficulty"] as? JsonPrimitive)?.contentOrNull ?: "",
            tags = runCatching {
                api.asArray(p["tags"] ?: JsonObject(emptyMap()))
                    .map { api.json.decodeFromJsonElement<String>(it) }
            }.getOrDefault(emptyList()),
            notes = (p["notes"] as? JsonPrimitive)?.contentOrNull ?: "",
        )
    }

    suspend fun uploadParse(bankId: String, fileName: String, bytes: ByteArray, mime: String): JsonObject {
        return api.postMultipart("banks/$bankId/import/ai-parse", "file", fileName, bytes, mime) as? JsonObject
            ?: JsonObject(emptyMap())
    }

    suspend fun tasks(bankId: String): List<AiImportTaskItem> {
        // Unlike optimize, nothing here catches decoding errors, so one malformed task entry fails
        // the whole call.
        val list = api.asArray(api.get("banks/import-ai/tasks?bankId=$bankId"))
        return list.map { api.json.decodeFromJsonElement<AiImportTaskItem>(it) }
    }

    suspend fun taskDetail(taskId: String): JsonObject =
        api.get("banks/import-ai/tasks/$taskId") as? JsonObject ?: JsonObject(emptyMap())

    suspend fun retry(taskId: String) {
        api.post("banks/import-ai/tasks/$taskId/retry")
    }

    suspend fun deleteTask(taskId: String) {
        api.delete("banks/import-ai/tasks/$taskId")
    }

    suspend fun importPapers(bankId: String, rawBody: JsonObject): JsonObject =
        api.post("banks/$bankId/import", rawBody) as? JsonObject ?: JsonObject(emptyMap())
}
