/*
 * Fetches catalog, membership, paper, message and community data through ApiClient and decodes the
 * JSON into DTOs. Each method makes one api.get call; list endpoints pass the result through
 * api.asArray and decode each element with api.json. The class keeps no state besides the client.
 */
package cn.drarozo.paopao.data

import android.net.Uri
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive

class CatalogRepository(private val api: ApiClient) {
    suspend fun subjects(): List<SubjectDto> = api.asArray(api.get("subjects", false)).map { api.json.decodeFromJsonElement(it) }
    // Entries may be plain strings or objects carrying a "name" field
    suspend fun industries(): List<String> = api.asArray(api.get("industries", false)).mapNotNull { el -> runCatching { el.jsonPrimitive.content }.getOrNull() ?: (el as? JsonObject)?.get("name")?.jsonPrimitive?.content }
    suspend fun subject(id: String): SubjectDto = api.json.decodeFromJsonElement(api.get("subjects/$id", false))
    suspend fun memberships(): List<MembershipDto> = api.asArray(api.get("memberships/me")).map { api.json.decodeFromJsonElement(it) }
    /**
     * bankId and type are inserted into the query as given, without encoding, and the limit is
     * fixed at 50.
     */
    suspend fun papers(bankId: String, type: String): List<PaperDto> = api.asArray(api.get("papers?bankId=$bankId&type=$type&limit=50")).map { api.json.decodeFromJsonElement(it) }
    suspend fun messages(subjectId: String? = null, category: String? = null, publicOnly: Boolean = false): List<MessageDto> {
        // Null or blank filters are left out, so subjectId "s1", a blank category and publicOnly
        // true give "subjectId=s1&scope=public".
        val query = listOfNotNull(subjectId?.takeIf { it.isNotBlank() }?.let { "subjectId=$it" }, category?.takeIf { it.isNotBlank() }?.let { "category=$it" }, if (publicOnly) "scope=public" else null)
        // With no filters the request is plain "messages".
        val suffix = if (query.isEmpty()) "" else "?${query.joinToString("&")}"
        return api.asArray(api.get("messages$suffix")).map { api.json.decodeFromJsonElement(it) }
    }
    suspend fun message(id: String): MessageDto = api.json.decodeFromJsonElement(api.get("messages/$id"))
    /**
     * Decodes a whole CommunityPage but returns only its items.
     */
    suspend fun communityFeed(examId: String): List<CommunityTopic> = api.json.decodeFromJsonElement<CommunityPage>(api.get("community/feed?examId=${Uri.encode(examId)}&limit=10")).items
    /**
     * The default empty cursor is still sent as an empty "cursor=" parameter.
     */
    suspend fun communityTopics(examId: String, cursor: String = ""): CommunityPage = api.json.decodeFromJsonElement(api.get("community/topics?examId=${Uri.encode(examId)}&limit=10&cursor=${Uri.encode(cursor)}"))
    suspend fun communityTopic(id: String): CommunityTopic = api.json.decodeFromJsonElement(api.get("community/topics/${Uri.encode(id)}"))
}
