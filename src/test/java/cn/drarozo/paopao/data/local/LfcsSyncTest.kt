package cn.drarozo.paopao.data.local

import cn.drarozo.paopao.testing.TestBackend
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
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
        assertTrue(outbox.take(System.currentTimeMillis()).any { it.event_id == eventId })

        assertNotNull(app.lfcsSync.trigger())

        assertTrue(outbox.take(System.currentTimeMillis()).isEmpty())
        assertTrue(backend.withState { st -> st.syncEvents.any { it.envelope["eventId"]?.jsonPrimitive?.content == eventId } })
    }

    @Test
    fun laterJudgementUpdatesTheLocalAnswer() = runBlocking {
        val eventId = answer()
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
}
