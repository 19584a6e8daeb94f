/*
 * Runs a two-phase sync against the server's "sync" endpoint, first pushing locally queued outbox
 * events and then pulling remote events page by page. trigger serialises runs with a mutex, turns
 * failures into a null result and records a short run log. runOnce pushes batches of up to 200
 * outbox rows, acks or dead-letters each one by the server's per-event status, then pulls pages
 * from the stored "global" cursor and saves the cursor after each page. Each pulled event is
 * routed by type to an apply method that writes rows through the DAOs or the repository, and its
 * HLC is then absorbed.
 */
package cn.drarozo.paopao.data.local

import cn.drarozo.paopao.data.ApiClient
import cn.drarozo.paopao.data.ApiException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Client-side sync engine:
 *   1. PUSH: drain the outbox in batches and send them via /sync
 *   2. PULL: fetch events since the local cursor and apply them per type
 *   3. cursor = nextCursor, persisted to the sync cursor table
 *
 * Remote events are applied with last-writer-wins by HLC.
 */
class SyncEngine(
    private val db: LfcsDatabase,
    private val repo: LfcsRepository,
    private val api: ApiClient,
    private val deviceId: String,
) {
    private val mutex = Mutex()
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Counts failed runs in a row; only trigger changes it, so it is only touched while the mutex
     * is held.
     */
    private var consecutiveFails = 0
    /**
     * Bounded in-memory run log guarded by its own monitor, so recentRuns can read it outside the
     * sync mutex.
     */
    private val syncRuns = ArrayDeque<String>()

    /**
     * nextCursor is the last cursor the pull loop reached; hasMore is true when the loop stopped
     * early while the server still reported more pages.
     */
    data class SyncOutcome(val pushed: Int, val pulled: Int, val nextCursor: Long, val hasMore: Boolean)

    /**
     * Failures are swallowed and reported as null; cancellation propagates. A pause does not touch
     * consecutiveFails, while a success resets it to 0.
     */
    suspend fun trigger(): SyncOutcome? = mutex.withLock {
        // only one push/pull at a time
        try {
            // runOnce switches to the IO dispatcher itself, so the mutex is held for the whole
            // push and pull.
            val result = runOnce()
            consecutiveFails = 0
            result
        } catch (cancelled: CancellationException) {
            // Rethrown before the generic Exception catch, which would otherwise swallow it and
            // count a cancellation as a failure.
            throw cancelled
        } catch (paused: SyncPausedException) {
            logRun("paused: ${paused.message}")
            null
        } catch (e: Exception) {
            // Error messages are cut to 120 characters so one long server reply cannot swamp the
            // 50-entry log.
            consecutiveFails++
            logRun("fail#$consecutiveFails: ${e.message?.take(120)}")
            null // unacknowledged events stay in the outbox for the next trigger
        }
    }

    private suspend fun runOnce(): SyncOutcome = withContext(Dispatchers.IO) {
        val outbox = db.outboxDao()
        val cursors = db.cursorDao()
        // ---- PUSH ----
        var pushedCount = 0
        outboxLoop@ while (true) {
            // Rows come in batches of 200; only rows the server acks or rejects have their state
            // changed here.
            val batch = outbox.take(System.currentTimeMillis(), limit = 200)
            if (batch.isEmpty()) break
            val events = batch.map { it.toJsonEnvelope() }
            // The cursor is re-read for each batch, and push requests send limit 0 while pull
            // requests send limit 200.
            val cursor = cursors.get("global")
            val reqBody = buildJsonObject {
                put("protocolVersion", 1); put("deviceId", deviceId)
                put("cursor", cursor?.last_seq ?: 0L)
                put("limit", 0)
                put("events", Json.parseToJsonElement(JsonArray(events).toString()))
            }
            val resp = callSync(reqBody)
            // If the reply has no accepted array, pushing stops for this run and the pull phase
            // still runs.
            val accepted = resp["accepted"]?.jsonArray ?: break@outboxLoop
            for (el in accepted) {
                val obj = el.jsonObject
                // Entries without an eventId are skipped, and a status other than the three
                // handled ones leaves the row unchanged.
                val eid = obj["eventId"]?.jsonPrimitive?.contentOrNull ?: continue
                when (obj["status"]?.jsonPrimitive?.contentOrNull) {
                    "rejected" -> outbox.deadLetter(eid)
                    "duplicated", "inserted" -> outbox.ack(eid)
                }
            }
            // Only rejected entries are taken off the batch size, so with 200 rows and 3 rejected
            // this adds 197.
            pushedCount += batch.size - countRejected(accepted)
            // A short batch means the outbox is drained; a full batch of 200 loops again for more.
            if (batch.size < 200) break@outboxLoop
        }

        // ---- PULL ----
        var cursor = cursors.get("global")?.last_seq ?: 0L
        var pulledCount = 0
        var hasMore = true
        var safety = 0
        // The safety counter caps one run at 200 pull requests even if the server keeps saying
        // hasMore.
        while (hasMore && safety++ < 200) {
            val reqBody = buildJsonObject {
                put("protocolVersion", 1); put("deviceId", deviceId)
                put("cursor", cursor); put("limit", 200)
                put("events", Json.parseToJsonElement("[]"))
            }
            val resp = callSync(reqBody)
            // A reply with no events array counts as an empty page.
            val events = resp["events"]?.jsonArray ?: Json.parseToJsonElement("[]").jsonArray
            for (e in events) applyEvent(e.jsonObject)
            pulledCount += events.size
            // A missing nextCursor keeps the current cursor, so the check below catches a stalled
            // page.
            val next = resp["nextCursor"]?.jsonPrimitive?.longOrNull ?: cursor
            // Matches both a JSON boolean true and the string "true"; anything else ends paging.
            val more = resp["hasMore"]?.jsonPrimitive?.contentOrNull == "true"
            // I14 cursor monotonic invariant: if server returns hasMore but cursor didn't advance, bail safely
            if (more && next <= cursor) {
                logRun("I14 violation: cursor=$cursor next=$next")
                // Returns without saving the cursor, so the next trigger asks for the same page
                // again; events from this page have already been applied.
                return@withContext SyncOutcome(pushedCount, pulledCount, cursor, hasMore)
            }
            cursor = next
            val upper = resp["upperBound"]?.jsonPrimitive?.longOrNull ?: 0L
            // Saving after every page means a run that fails partway resumes from the last fully
            // applied page.
            cursors.put(SyncCursorEntity("global", cursor, upper))
            hasMore = more
        }
        SyncOutcome(pushedCount, pulledCount, cursor, hasMore)
    }

    private fun countRejected(accepted: JsonArray): Int =
        accepted.count { it.jsonObject["status"]?.jsonPrimitive?.contentOrNull == "rejected" }

    /**
     * Every request in both phases goes through here, so a pause raised here ends the whole run.
     */
    private suspend fun callSync(body: JsonObject): JsonObject {
        val resp = try {
            api.post("sync", body)
        } catch (e: ApiException) {
            // maintenance or paused sync is reported as a pause rather than a failure
            if (e.message?.contains("维护") == true || isMaintenance(e)) {
                throw SyncPausedException(e.message ?: "paused")
            }
            throw e
        }
        // Uses the "data" object when the server wraps its reply, and the top-level object when it
        // does not.
        return resp.jsonObject["data"]?.jsonObject ?: resp.jsonObject
    }

    private fun isMaintenance(e: ApiException): Boolean {
        // Matches on the business code or on that code appearing in the message text.
        return e.businessCode == "SYNC_PAUSED" || e.message?.contains("SYNC_PAUSED") == true
    }

    /** Convert our outbox row to server envelope shape. */
    private fun OutboxEntity.toJsonEnvelope(): JsonObject = buildJsonObject {
        put("eventId", event_id)
        put("bankId", bank_id)
        put("type", type)
        put("op", op)
        put("hlc", buildJsonObject { put("ms", hlc_ms); put("counter", hlc_counter) })
        // An empty stored payload is sent as an empty JSON object, since an empty string cannot be
        // parsed.
        put("payload", Json.parseToJsonElement(payload.ifEmpty { "{}" }))
    }

    // ---------- Apply remote events ----------

    private suspend fun applyEvent(e: JsonObject) {
        // Events with no type are dropped before absorbHlc, while events of an unknown type still
        // have their HLC absorbed.
        val type = e["type"]?.jsonPrimitive?.contentOrNull ?: return
        val seq = e["seq"]?.jsonPrimitive?.longOrNull ?: 0L
        // A missing HLC is treated as 0, so on ties and last-writer-wins checks such an event
        // loses to any stored row with a positive HLC.
        val hlcMs = e["hlc"]?.jsonObject?.get("ms")?.jsonPrimitive?.longOrNull ?: 0L
        when (type) {
            "answer" -> applyAnswer(e, seq)
            "answer_judged" -> applyJudged(e, seq, hlcMs)
            "favorite" -> applyFavorite(e, seq, hlcMs)
            "session_meta" -> applySession(e, seq, hlcMs)
            else -> Unit
        }
        // keep the local HLC at or above the remote event's HLC
        repo.absorbHlc(hlcMs)
    }

    private suspend fun applyAnswer(e: JsonObject, seq: Long) {
        val eventId = e["eventId"]?.jsonPrimitive?.contentOrNull ?: return
        val existing = db.answerDao().byEventId(eventId)
        // Deduplicates by eventId, so a page that is pulled again does not insert the answer
        // twice.
        if (existing != null) return // already applied
        val payload = e["payload"]?.jsonObject ?: return
        val userId = payload["userId"]?.jsonPrimitive?.longOrNull ?: 0L
        val bankId = e["bankId"]?.jsonPrimitive?.longOrNull ?: 0L
        val questionUid = payload["questionUid"]?.jsonPrimitive?.contentOrNull ?: return
        val version = payload["questionVersion"]?.jsonPrimitive?.longOrNull?.toInt() ?: 1
        val sessionId = payload["sessionId"]?.jsonPrimitive?.contentOrNull ?: ""
        val mode = payload["mode"]?.jsonPrimitive?.contentOrNull ?: ""
        val answer = payload["answer"]?.toString() ?: "{}"
        // Only the exact strings "true" and "false" give a value; anything else is stored as null,
        // meaning not yet judged.
        val isCorrect = payload["isCorrect"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
        val usedSecs = payload["usedSeconds"]?.jsonPrimitive?.longOrNull?.toInt() ?: 0
        val ts = payload["answeredAtMs"]?.jsonPrimitive?.longOrNull ?: 0L
        val hlc = e["hlc"]?.jsonObject
        db.answerDao().insert(
            AnswerRecordEntity(
                event_id = eventId, user_id = userId, bank_id = bankId,
                question_uid = questionUid, question_version = version,
                session_id = sessionId, mode = mode, answer = answer,
                is_correct = isCorrect, judge_state = "local", used_seconds = usedSecs,
                answered_at = ts, hlc_ms = hlc?.get("ms")?.jsonPrimitive?.longOrNull ?: 0,
                hlc_counter = hlc?.get("counter")?.jsonPrimitive?.longOrNull?.toInt() ?: 0,
                seq = seq, sync_state = "synced",
            )
        )
    }

    /**
     * Applies no HLC check or dedup here and passes everything to repo.applyJudged; missing fields
     * get the defaults "judged", "server" and an empty origin device.
     */
    private suspend fun applyJudged(e: JsonObject, seq: Long, hlcMs: Long) {
        val eventId = e["eventId"]?.jsonPrimitive?.contentOrNull ?: return
        val payload = e["payload"]?.jsonObject ?: return
        val entityId = payload["entityId"]?.jsonPrimitive?.contentOrNull ?: return
        repo.applyJudged(
            AnswerJudgedEntity(
                event_id = eventId, entity_id = entityId,
                question_uid = payload["questionUid"]?.jsonPrimitive?.contentOrNull ?: "",
                is_correct = payload["isCorrect"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull(),
                score = payload["score"]?.jsonPrimitive?.longOrNull?.toInt(),
                judge_state = payload["judgeState"]?.jsonPrimitive?.contentOrNull ?: "judged",
                source = payload["source"]?.jsonPrimitive?.contentOrNull ?: "server",
                origin_device = payload["originDeviceId"]?.jsonPrimitive?.contentOrNull ?: "",
                hlc_ms = hlcMs, seq = seq, sync_state = "synced",
            )
        )
    }

    private suspend fun applyFavorite(e: JsonObject, seq: Long, hlcMs: Long) {
        val payload = e["payload"]?.jsonObject ?: return
        // Falls back to questionId when questionUid is missing, and drops the event if both are
        // absent.
        val questionUid = payload["questionUid"]?.jsonPrimitive?.contentOrNull
            ?: payload["questionId"]?.jsonPrimitive?.contentOrNull ?: return
        val op = e["op"]?.jsonPrimitive?.contentOrNull ?: "upsert"
        val existing = db.favoriteDao().byUid(questionUid)
        // The comparison is strict, so a remote event with an equal HLC overwrites: local 1000
        // against remote 1000 applies, local 1001 keeps the local row.
        if (existing != null && existing.hlc_ms > hlcMs) return // HLC last-writer-wins
        db.favoriteDao().upsert(
            FavoriteEntity(
                question_uid = questionUid,
                added_at = existing?.added_at ?: System.currentTimeMillis(),
                on_state = op == "upsert",
                pending_op = "",
                hlc_ms = hlcMs, seq = seq,
            )
        )
    }

    private suspend fun applySession(e: JsonObject, seq: Long, hlcMs: Long) {
        val payload = e["payload"]?.jsonObject ?: return
        val mode = payload["mode"]?.jsonPrimitive?.contentOrNull ?: return
        val scope = payload["scope"]?.jsonPrimitive?.contentOrNull ?: ""
        val bankId = e["bankId"]?.jsonPrimitive?.longOrNull ?: return
        val sessionId = sessionIdOf(bankId, mode, scope)
        val op = e["op"]?.jsonPrimitive?.contentOrNull ?: "upsert"
        val epoch = payload["epoch"]?.jsonPrimitive?.longOrNull?.toInt() ?: 1
        // Looks up the active session for user 0 with the same bank, mode and scope that the
        // session id is built from.
        val existing = db.sessionDao().active(0L, bankId, mode, scope)
        // delete: a newer local session wins and the conflict is logged
        if (op == "delete") {
            // Only a delete that loses to a newer local session is logged; an upsert that loses
            // below is skipped without a log.
            if (existing != null && existing.hlc_ms > hlcMs) {
                db.conflictLogDao().log(
                    ConflictLogEntity(
                        kind = "session_delete_vs_local",
                        entity = sessionId, local_hlc_ms = existing.hlc_ms, remote_hlc_ms = hlcMs,
                        verdict = "local_wins", notified = true, at_ms = System.currentTimeMillis(),
                    )
                )
                return // skip this delete (already have newer state)
            }
            // A delete writes a tombstone row with deleted set and sheet, index and timer reset,
            // so the remote HLC is kept for later comparisons.
            db.sessionDao().upsert(
                PracticeSessionEntity(
                    session_id = sessionId, user_id = 0, bank_id = bankId, mode = mode, scope = scope,
                    epoch = epoch, sheet_uids = "[]", sheet_hash = "",
                    order_seed = 0, last_index = 0, remaining_seconds = null,
                    deleted = true, hlc_ms = hlcMs, hlc_counter = 0, seq = seq, sync_state = "synced",
                )
            )
            return
        }
        // upsert: skip if we have newer hlc
        if (existing != null && existing.hlc_ms > hlcMs) return
        // Sheet order and hash fall back to the local row when the payload leaves them out, but
        // lastIndex falls back to 0, not to the local index.
        val orderedUids = payload["sheetUids"]?.jsonArray?.toString() ?: existing?.sheet_uids ?: "[]"
        val orderedHash = payload["sheetHash"]?.jsonPrimitive?.contentOrNull ?: existing?.sheet_hash ?: ""
        val currentIndex = payload["lastIndex"]?.jsonPrimitive?.longOrNull?.toInt() ?: 0
        val timer = payload["remainingSeconds"]?.jsonPrimitive?.longOrNull?.toInt()
        db.sessionDao().upsert(
            PracticeSessionEntity(
                session_id = sessionId, user_id = 0, bank_id = bankId, mode = mode, scope = scope,
                epoch = epoch, sheet_uids = orderedUids, sheet_hash = orderedHash,
                order_seed = 0, last_index = currentIndex, remaining_seconds = timer,
                deleted = false, hlc_ms = hlcMs, hlc_counter = 0, seq = seq, sync_state = "synced",
            )
        )
    }

    /** Stable session id for (bank, mode, scope), derived from the hash of the triple. */
    private fun sessionIdOf(bankId: Long, mode: String, scope: String): String = "s-" + "${bankId}-$mode-$scope".hashCode().toUInt().toString(16)

    /**
     * Each line is prefixed with epoch milliseconds, and the oldest entries are dropped once there
     * are more than 50.
     */
    private fun logRun(line: String) {
        synchronized(syncRuns) {
            syncRuns.addLast("${System.currentTimeMillis()} $line")
            while (syncRuns.size > 50) syncRuns.removeFirst()
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while new runs append.
     */
    fun recentRuns(): List<String> = synchronized(syncRuns) { syncRuns.toList() }

    /**
     * Private marker type, so trigger can tell a server-side pause from a real failure.
     */
    private class SyncPausedException(msg: String) : Exception(msg)
}
