// Backend stand-in: a stand-in of the app's server for running and testing here (not the real
// service). This file: subjects, memberships, paper lists, messages with read state, community.
package stubs.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun StubState.subjectOr404(id: String): Subject =
    subjects[id] ?: subjects.values.firstOrNull { it.bankId == id } ?: throw StubError(404, "科目不存在")

private fun StubState.visibleMessages(user: User): List<JsonObject> {
    val off = unsubscribed[user.id].orEmpty()
    return messages.filter { m -> m.s("category")?.uppercase() !in off }
}

internal fun Router.catalogRoutes(st: StubState) {
    get("subjects", auth = false) { JsonArray(st.subjects.values.map(st::subjectJson)) }
    get("subjects/{id}", auth = false) { c -> st.subjectJson(st.subjectOr404(c.param("id"))) }
    get("industries", auth = false) {
        JsonArray(st.subjects.values.mapNotNull { it.json.s("industry") }.distinct().map(::JsonPrimitive))
    }
    get("memberships/me") { c ->
        JsonArray(st.memberships[c.me.id].orEmpty().mapNotNull { sid ->
            st.subjects[sid]?.let { s ->
                buildJsonObject { put("id", "${c.me.id}-$sid"); put("subjectId", sid); put("status", "ACTIVE"); put("subject", st.subjectJson(s)) }
            }
        })
    }
    get("papers") { c ->
        val bankId = st.readableBank(c.q("bankId"), c.me).id
        val type = c.q("type")
        val limit = c.qInt("limit", 200)
        JsonArray(st.bankPapers(bankId).filter { type.isBlank() || type.equals("ALL", true) || it.type.equals(type, true) }
            .take(limit).map { st.paperJson(it, c.me) })
    }

    get("messages") { c ->
        val subjectId = c.q("subjectId")
        val category = c.q("category")
        JsonArray(st.visibleMessages(c.me)
            .filter { subjectId.isBlank() || it.s("subjectId") == null || it.s("subjectId") == subjectId }
            .filter { category.isBlank() || it.s("category").equals(category, true) }
            .filter { c.q("scope") != "public" || it.s("subjectId") == null }
            .sortedByDescending { it.s("createdAt") })
    }
    get("messages/read-state") { c ->
        buildJsonObject {
            put("readIds", JsonArray(st.readMessages[c.me.id].orEmpty().map(::JsonPrimitive)))
            put("unsubscribed", JsonArray(st.unsubscribed[c.me.id].orEmpty().map(::JsonPrimitive)))
        }
    }
    get("messages/{id}") { c ->
        st.messages.firstOrNull { it.s("id") == c.param("id") } ?: throw StubError(404, "消息不存在")
    }
    post("messages/unsubscribe") { c ->
        val category = c.required("category", "消息类别").uppercase()
        st.unsubscribed.getOrPut(c.me.id) { linkedSetOf() } += category
        ok()
    }
    post("messages/{id}/read") { c ->
        val id = c.param("id")
        if (st.messages.none { it.s("id") == id }) throw StubError(404, "消息不存在")
        st.readMessages.getOrPut(c.me.id) { linkedSetOf() } += id
        ok()
    }

    /** Sticky first, then newest; the cursor is the offset of the next page. */
    fun topicsOf(examId: String): List<JsonObject> = st.topics.filter { it.s("examId") == examId }
        .sortedWith(compareByDescending<JsonObject> { it.b("sticky") == true }.thenByDescending { it.s("createdAt") })

    fun page(examId: String, cursor: String, limit: Int): JsonObject {
        val all = topicsOf(examId)
        val from = cursor.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val items = all.drop(from).take(limit.coerceIn(1, 50))
        val next = from + items.size
        return buildJsonObject {
            put("items", JsonArray(items))
            put("nextCursor", if (next < all.size) next.toString() else null)
        }
    }
    get("community/feed") { c -> page(c.q("examId"), "", c.qInt("limit", 10)) }
    get("community/topics") { c -> page(c.q("examId"), c.q("cursor"), c.qInt("limit", 10)) }
    get("community/topics/{id}") { c ->
        st.topics.firstOrNull { it.s("id") == c.param("id") } ?: throw StubError(404, "帖子不存在")
    }
}
