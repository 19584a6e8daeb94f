package cn.drarozo.paopao.data.local

import cn.drarozo.paopao.testing.TestBackend
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Offline-first answers: Room outbox and SyncEngine against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class LfcsSyncTest {
    private val backend = TestBackend.start()
    private val app get() = TestBackend.app

    private suspend fun answer(): String {
        val user = app.auth.passwordRegister("u${System.nanoTime()}", "secret123", "同步").user
        // The app's start-up self check may wipe the outbox once for this test's fresh device id.
        DeviceIdentity.selfCheck(app, app.lfcsDb)
        app.lfcs.init()
        // Returns the answer's event id, which the tests match against the outbox, the server and
        // the answer table. A non-numeric user id falls back to 0.
        return app.lfcs.answerQuestion(
            LfcsRepository.AnswerInput(
                userId = user.id.toLongOrNull() ?: 0L, bankId = 1L, questionUid = "q-1", questionVersion = 1,
                sessionId = "", mode = "chapter", answerJson = """{"type":"SINGLE","raw":"A","text":"A"}""",
                isCorrect = false, judgeState = "local", usedSeconds = 12,
            ),
        )
    }

    @Test
    fun answerLandsInOutboxAndSyncPushesIt() = runBlocking {
        val eventId = answer()
        val outbox = app.lfcsDb.outboxDao()
        // take with the current time returns the events due by now, and the new answer's event
        // must be among them.
        assertTrue(outbox.take(System.currentTimeMillis()).any { it.event_id == eventId })

        // The sync must finish within this call, since the next lines expect an empty outbox and
        // the event on the server.
        assertNotNull(app.lfcsSync.trigger())

        assertTrue(outbox.take(System.currentTimeMillis()).isEmpty())
        // The server keeps each pushed envelope, whose eventId must equal the local event id.
        assertTrue(backend.withState { st -> st.syncEvents.any { it.envelope["eventId"]?.jsonPrimitive?.content == eventId } })
    }

    @Test
    fun laterJudgementUpdatesTheLocalAnswer() = runBlocking {
        val eventId = answer()
        // A judgement from another device refers to the answer through entity_id. Applying it must
        // overwrite is_correct and judge_state on that answer's record.
        app.lfcs.applyJudged(
            AnswerJudgedEntity(
                event_id = "j-$eventId", entity_id = eventId, question_uid = "q-1", is_correct = true,
                score = 100, judge_state = "judged", source = "server", origin_device = "other",
                hlc_ms = System.currentTimeMillis(), seq = 1, sync_state = "synced",
            ),
        )
        val record = app.lfcsDb.answerDao().byEventId(eventId)!!
        assertEquals(true, record.is_correct)
        assertEquals("judged", record.judge_state)
    }

    @Test
    fun aPaperAttemptSavedAgainIsReplacedAndTheLastFinishedIsTheLatest() = runBlocking {
        val attempts = app.lfcsDb.attemptDao()
        fun attempt(id: String, score: Int, atMs: Long, hlcMs: Long) =
            PaperAttemptEntity(id, 1, 1, "p-1", "MOCK", score, 0, 0, 5, 60, atMs, hlcMs, 0, "pending")
        attempts.insert(attempt("a-1", 20, atMs = 1_000, hlcMs = 5_000))
        // Saving a-1 again with score 60 replaces the first row instead of adding a second.
        attempts.insert(attempt("a-1", 60, atMs = 1_000, hlcMs = 5_000))
        assertEquals(60, attempts.latest(1, "p-1")!!.score)
        // Finished later, though its clock value is lower.
        attempts.insert(attempt("a-2", 80, atMs = 2_000, hlcMs = 4_000))
        // latest must prefer atMs 2000 over 1000, an order the clock values 4000 and 5000 would
        // reverse.
        assertEquals("a-2", attempts.latest(1, "p-1")!!.event_id)
    }

    @Test
    fun theActiveSessionIsTheMostRecentlyUpdatedOne() = runBlocking {
        val sessions = app.lfcsDb.sessionDao()
        fun session(id: String, hlcMs: Long) = PracticeSessionEntity(
            id, 0, 1, "chapter", "c-1", 1, "[]", "", 0, 0, null, false, hlcMs, 0, 0, "synced",
        )
        sessions.upsert(session("s-old", 1_000))
        sessions.upsert(session("s-new", 2_000))
        // Both sessions match the query 0, 1, chapter, c-1 and differ only in clock value, so the
        // one at 2000 wins.
        assertEquals("s-new", sessions.active(0, 1, "chapter", "c-1")!!.session_id)
    }

    @Test
    fun cachedQuestionsAreReadByChapterPageAndCount() = runBlocking {
        val questions = app.lfcsDb.questionDao()
        fun question(uid: String, physId: Long, chapter: String) = QuestionCacheEntity(
            uid, 7, physId, 1, "SINGLE", "题干", "", "[]", "A", "", "", chapter, 0,
        )
        questions.upsertAll(listOf(question("q-2", 2, "c-1"), question("q-3", 3, "c-2")))
        questions.upsert(question("q-1", 1, "c-1"))
        // q-1 is upserted after q-2 and q-3, yet comes first, so results do not follow insertion
        // order. q-3 is excluded because its chapter is c-2.
        assertEquals(listOf("q-1", "q-2"), questions.byChapter(7, "c-1").map { it.uid })
        // Skipping one row and taking two, out of q-1, q-2 and q-3, yields q-2 and q-3.
        assertEquals(listOf("q-2", "q-3"), questions.page(7, limit = 2, offset = 1).map { it.uid })
        // count covers every cached question under key 7, across both chapters.
        assertEquals(3, questions.count(7))
    }

    @Test
    fun theDeviceIdIsKeptWhereBackupsDoNotReach() {
        val id = DeviceIdentity.deviceId(app)
        // The id is the exact content of lfcs_device_id under noBackupFilesDir, and the next call
        // returns the same value, so it is created once and then read back.
        assertEquals(id, File(app.noBackupFilesDir, "lfcs_device_id").readText())
        assertEquals(id, DeviceIdentity.deviceId(app))
    }
}
