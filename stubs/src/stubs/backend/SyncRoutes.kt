// Backend stand-in: a stand-in of the app's server for running and testing here (not the real
// service). This file: POST sync, the offline event log. Pushed events are stored per user with a
// growing seq; a pull returns the user's events from other devices after the cursor.
package stubs.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun Router.syncRoutes(st: StubState) {
    post("sync") { c ->
        val u = c.me
        val deviceId = c.required("deviceId", "设备")
        val cursor = c.long("cursor") ?: 0L
        val limit = (c.int("limit") ?: 200).coerceIn(0, 500)
        val accepted = (c.body["events"] as? JsonArray).orEmpty().map { el ->
            val e = el as? JsonObject
            val eventId = e?.s("eventId")
            val status = when {
                e == null || eventId.isNullOrBlank() || e.s("type").isNullOrBlank() -> "rejected"
                st.syncEvents.any { it.userId == u.id && it.envelope.s("eventId") == eventId } -> "duplicated"
                else -> {
                    val payload = e["payload"] as? JsonObject ?: JsonObject(emptyMap())
                    val withUser = if (e.s("type") == "answer") JsonObject(payload + ("userId" to JsonPrimitive(u.id.toLongOrNull() ?: 0L))) else payload
                    val seq = st.nextSyncSeq()
                    st.syncEvents += SyncEvent(seq, u.id, deviceId, JsonObject(e + mapOf("payload" to withUser, "seq" to JsonPrimitive(seq))))
                    "inserted"
                }
            }
            buildJsonObject { put("eventId", eventId.orEmpty()); put("status", status) }
        }
        val mine = st.syncEvents.filter { it.userId == u.id }
        val upper = mine.maxOfOrNull { it.seq } ?: 0L
        val after = mine.filter { it.seq > cursor && it.deviceId != deviceId }
        val page = after.take(limit)
        val hasMore = after.size > page.size
        // Events of this device are skipped, so the cursor moves past them as well.
        val next = when {
            page.isEmpty() && limit > 0 -> maxOf(cursor, upper)
            page.isEmpty() -> cursor
            hasMore -> page.last().seq
            else -> maxOf(page.last().seq, upper)
        }
        buildJsonObject {
            put("accepted", JsonArray(accepted))
            put("events", JsonArray(page.map { it.envelope }))
            put("nextCursor", next)
            put("hasMore", hasMore)
            put("upperBound", upper)
        }
    }
}
