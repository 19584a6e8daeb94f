/*
 * Wraps the user-papers endpoints for one question bank: it lists papers, creates one from
 * question ids, fetches a paper's questions and deletes a paper, all through the shared ApiClient
 * and its json decoder.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.decodeFromJsonElement

class UserPapersRepository(private val api: ApiClient) {
    suspend fun list(bankId: String) = api.asArray(api.get("user-papers?bankId=$bankId"))
        .map { api.json.decodeFromJsonElement<UserPaper>(it) }

    suspend fun create(bankId: String, name: String, questionIds: List<String>) = api.post(
        "user-papers",
        api.obj(
            "bankId" to bankId,
            "name" to name,
            "questionIds" to buildJsonArray { questionIds.forEach { add(JsonPrimitive(it)) } },
        ),
    )

    /** GET: 响应为对象时返回该对象及从中解析的题目；也兼容仅 JSON 数组。 */
    suspend fun questions(paperId: String): Pair<JsonObject, List<QuestionDto>> {
        val element = api.get("user-papers/$paperId/questions")
        val paper = element as? JsonObject ?: JsonObject(emptyMap())
        // Reads the object's questions field, or the whole response if that field is absent; if
        // decoding fails, it retries the raw response as an array, then falls back to an empty
        // list, so a malformed body gives no questions instead of an exception.
        val qs = runCatching {
            api.asArray(paper["questions"] ?: element)
                .map { api.json.decodeFromJsonElement<QuestionDto>(it) }
        }.getOrElse {
            runCatching {
                api.asArray(element).map { api.json.decodeFromJsonElement<QuestionDto>(it) }
            }.getOrElse { emptyList() }
        }
        return paper to qs
    }

    suspend fun delete(paperId: String) {
        api.delete("user-papers/$paperId")
    }
}
