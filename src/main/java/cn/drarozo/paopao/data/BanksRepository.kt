/*
 * Turns ApiClient calls into suspend operations on banks, their papers and questions, and trial
 * visits on subjects. Each method builds a relative path and, for writes, a JSON body, sends it
 * through api, and decodes the reply with the matching DTO serializer. list() alone keeps state,
 * storing its last result in cachedList; the other calls are independent of one another.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class BanksRepository(private val api: ApiClient) {
    /**
     * Null until list() first succeeds; only list() writes it, so create, update or archive leave
     * it stale until list() runs again.
     */
    var cachedList: List<BankDto>? = null
        private set

    suspend fun list(): List<BankDto> {
        // The reply of api.get goes through api.asArray, and each element is decoded as a BankDto.
        val raw = api.asArray(api.get("banks"))
        val list = raw.map { api.json.decodeFromJsonElement(BankDto.serializer(), it) }
        // Assigned only after every element decoded, so a decoding failure throws and keeps the
        // previous cachedList.
        cachedList = list
        return list
    }

    suspend fun visitTrial(subjectId: String) {
        api.post("subjects/$subjectId/trial-visit", api.obj())
    }

    suspend fun removeTrial(subjectId: String) {
        api.delete("subjects/$subjectId/trial-visit")
    }

    suspend fun get(bankId: String): BankDto =
        api.json.decodeFromJsonElement(BankDto.serializer(), api.get("banks/$bankId"))

    suspend fun create(name: String, description: String = ""): BankDto {
        // Both fields are trimmed, and description defaults to empty, so it is always sent.
        val data = api.obj("name" to name.trim(), "description" to description.trim())
        return api.json.decodeFromJsonElement(BankDto.serializer(), api.post("banks", data))
    }

    suspend fun update(bankId: String, name: String, description: String = ""): BankDto {
        val data = api.obj("name" to name.trim(), "description" to description.trim())
        return api.json.decodeFromJsonElement(BankDto.serializer(), api.put("banks/$bankId", data))
    }

    suspend fun archive(bankId: String) {
        api.delete("banks/$bankId")
    }

    suspend fun papers(bankId: String, type: String? = null): List<PaperDto> {
        // At most 200 papers are requested, and no further pages are fetched.
        var path = "papers?bankId=$bankId&limit=200"
        // A null or blank type adds no filter, so papers of every type are requested.
        if (!type.isNullOrBlank()) {
            path += "&type=$type"
        }
        val raw = api.asArray(api.get(path))
        return raw.map { api.json.decodeFromJsonElement(PaperDto.serializer(), it) }
    }

    suspend fun createPaper(bankId: String, name: String, type: String, durationMinutes: Int? = null): PaperDto {
        val data = buildJsonObject {
            put("name", name.trim())
            put("type", type)
            // totalScore is always sent as 100, whatever the paper holds.
            put("totalScore", 100)
            // Zero or negative durations leave the key out, e.g. durationMinutes = 0 sends no
            // duration at all.
            if (durationMinutes != null && durationMinutes > 0) {
                put("durationMinutes", durationMinutes)
            }
        }
        return api.json.decodeFromJsonElement(PaperDto.serializer(), api.post("banks/$bankId/papers", data))
    }

    suspend fun updatePaper(
        bankId: String,
        paperId: String,
        name: String,
        type: String,
        durationMinutes: Int? = null,
    ): PaperDto {
        val data = buildJsonObject {
            put("name", name.trim())
            put("type", type)
            put("totalScore", 100)
            // Unlike createPaper, any non-null duration is sent, with negatives clamped to 0, e.g.
            // -5 sends 0; only null omits the key.
            if (durationMinutes != null) {
                put("durationMinutes", durationMinutes.coerceAtLeast(0))
            }
        }
        return api.json.decodeFromJsonElement(PaperDto.serializer(), api.put("banks/$bankId/papers/$paperId", data))
    }

    suspend fun deletePaper(bankId: String, paperId: String) {
        api.delete("banks/$bankId/papers/$paperId")
    }

    suspend fun questions(bankId: String, paperId: String? = null): List<QuestionDto> {
        var path = "banks/$bankId/questions"
        if (!paperId.isNullOrBlank()) {
            path += "?paperId=$paperId"
        }
        val raw = api.asArray(api.get(path))
        return raw.map { api.json.decodeFromJsonElement(QuestionDto.serializer(), it) }
    }

    /**
     * Passes a null questionId, so saveQuestion takes the POST branch; aiOptimized stays false.
     */
    suspend fun createQuestion(
        bankId: String,
        paperId: String?,
        type: String,
        text: String,
        options: List<String>,
        answer: String,
        analysis: String? = null,
    ): QuestionDto = saveQuestion(bankId, null, paperId, type, text, options, answer, analysis)

    /**
     * Passes a null paperId, so an update never sends paperId.
     */
    suspend fun updateQuestion(
        bankId: String,
        questionId: String,
        type: String,
        text: String,
        options: List<String>,
        answer: String,
        analysis: String? = null,
        aiOptimized: Boolean = false,
    ): QuestionDto =
        saveQuestion(bankId, questionId, null, type, text, options, answer, analysis, aiOptimized)

    private suspend fun saveQuestion(
        bankId: String,
        questionId: String?,
        paperId: String?,
        type: String,
        text: String,
        options: List<String>?,
        answer: String?,
        analysis: String? = null,
        aiOptimized: Boolean = false,
    ): QuestionDto {
        val data = buildJsonObject {
            put("type", type)
            put("text", text)
            // The same text is written under both the text and stem keys.
            put("stem", text)
            // answer is nullable here; a null value is written as a JSON null rather than left
            // out.
            put("answer", answer)
            // Null options omit the key, while an empty list sends an empty array.
            if (options != null) put("options", JsonArray(options.map { JsonPrimitive(it) }))
            if (!paperId.isNullOrBlank()) put("paperId", paperId)
            // analysis is always sent: null becomes an empty string and other values are trimmed,
            // e.g. "  note " becomes "note".
            put("analysis", analysis?.trim().orEmpty())
            if (aiOptimized) put("aiOptimized", true)
        }
        // A blank questionId creates a new question, otherwise the existing one is updated.
        val raw = if (!questionId.isNullOrBlank()) {
            api.put("banks/$bankId/questions/$questionId", data)
        } else {
            api.post("banks/$bankId/questions", data)
        }
        return api.json.decodeFromJsonElement(QuestionDto.serializer(), raw)
    }

    suspend fun deleteQuestion(bankId: String, questionId: String) {
        api.delete("banks/$bankId/questions/$questionId")
    }

    suspend fun reorderPapers(bankId: String, type: String, paperIds: List<String>) {
        api.put(
            "banks/$bankId/papers-reorder",
            buildJsonObject {
                put("type", type)
                // The ids are sent in list order, together with type.
                put("paperIds", JsonArray(paperIds.map { JsonPrimitive(it) }))
            },
        )
    }

    suspend fun reorderPaperQuestions(bankId: String, paperId: String, questionIds: List<String>) {
        api.put(
            "banks/$bankId/papers/$paperId/questions-reorder",
            buildJsonObject {
                // The ids are sent in the order given, and no type is included, unlike
                // reorderPapers.
                put("questionIds", JsonArray(questionIds.map { JsonPrimitive(it) }))
            },
        )
    }
}
