/*
 * Wraps ApiClient calls to the answer-records endpoints and turns responses into a JsonObject or
 * decoded DTOs. Each subject-scoped call sends the same bank id as both subjectId and bankId; each
 * method handles failure its own way.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.json.JsonObject

class ReportRepository(private val api: ApiClient) {

    /**
     * A response that is not a JSON object becomes an empty JsonObject instead of failing.
     */
    suspend fun report(bankId: String, range: String): JsonObject =
        api.get("answer-records/stats?subjectId=$bankId&bankId=$bankId&range=$range") as? JsonObject ?: JsonObject(emptyMap())

    // Returns null when the request or decoding fails.
    suspend fun globalStats(range: String = "week"): GlobalStatsDto? = runCatching {
        val element = api.get("answer-records/stats?range=$range")
        api.json.decodeFromJsonElement(GlobalStatsDto.serializer(), element)
    }.getOrNull()

    suspend fun coach(bankId: String, range: String): CoachDto {
        val body = api.obj("subjectId" to bankId, "bankId" to bankId, "range" to range)
        // Unlike globalStats, request or decoding errors propagate to the caller here.
        return api.json.decodeFromJsonElement(CoachDto.serializer(), api.post("answer-records/coach", body))
    }

    // Fire-and-forget: any failure is swallowed.
    suspend fun postEvent(bankId: String, name: String, range: String, target: String? = null) { runCatching {
        // A null target is sent as an empty string, so the key is always present in the body.
        val body = api.obj(
            "subjectId" to bankId,
            "bankId" to bankId,
            "event" to name,
            "range" to range,
            "target" to (target ?: ""),
        )
        api.post("answer-records/events", body)
    } }
}
