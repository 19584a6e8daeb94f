/*
 * Records practice answers and paper submissions in a local Room database and queues each one in
 * an outbox for upload. Every event is stamped with a hybrid logical clock (milliseconds plus a
 * counter) that is held in memory and mirrored into the meta table. init should run first so the
 * clock resumes from its stored value. nextHlc then issues ordered stamps, and absorbHlc moves the
 * clock past timestamps seen in judged results. Each write method builds its entities up front and
 * inserts them in one transaction, so an answer or attempt is stored together with its outbox
 * entry.
 */
package cn.drarozo.paopao.data.local

import androidx.room.withTransaction
import java.security.SecureRandom
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max

class LfcsRepository(
    private val db: LfcsDatabase,
    private val deviceId: String,
) {
    private val answers = db.answerDao()
    private val sessions = db.sessionDao()
    private val outbox = db.outboxDao()
    private val meta = db.metaDao()
    private val judged = db.judgeDao()
    private val attempts = db.attemptDao()

    /**
     * Clock state; only init, nextHlc and absorbHlc change it.
     */
    private var hlcMs: Long = 0L
    private var hlcCounter: Int = 0

    suspend fun init() {
        val storedMs = meta.get("hlcMs")?.toLongOrNull() ?: 0L
        // Taking the max keeps a stored clock that is ahead of the wall clock, for example after
        // absorbing a remote stamp, from being rolled back.
        hlcMs = max(System.currentTimeMillis(), storedMs)
        hlcCounter = meta.get("hlcCounter")?.toIntOrNull() ?: 0
    }

    /** 生成下一个有序 HLC 时间戳并持久化。 */
    private suspend fun nextHlc(now: Long = System.currentTimeMillis()): Pair<Long, Int> {
        // Example: with hlcMs=1000, counter=2 and now=900, the stamp is (1000, 3); with now=1005
        // it becomes (1005, 0).
        val lastMs = max(now, hlcMs)
        val counter = if (lastMs == hlcMs) hlcCounter + 1 else 0
        hlcMs = lastMs
        hlcCounter = counter
        // Both keys are written outside any transaction, so a stamp stays consumed even if the
        // caller's later transaction fails.
        meta.put(LocalMetaEntity("hlcMs", lastMs.toString()))
        meta.put(LocalMetaEntity("hlcCounter", counter.toString()))
        return lastMs to counter
    }

    suspend fun absorbHlc(remoteMs: Long) {
        // 保证之后的本地时间戳 >= 已见远端戳
        if (remoteMs > hlcMs) {
            hlcMs = remoteMs
            // Only hlcMs is persisted here; the stored counter keeps its old value until the next
            // nextHlc call.
            hlcCounter = 0
            meta.put(LocalMetaEntity("hlcMs", remoteMs.toString()))
        }
    }

    data class AnswerInput(
        val userId: Long,
        val bankId: Long,
        val questionUid: String,
        val questionVersion: Int,
        val sessionId: String,
        val mode: String,
        val answerJson: String,
        val isCorrect: Boolean?,
        val judgeState: String,
        val usedSeconds: Int,
    )

    /** 记录一道答题：事件 + 会话当前作答 + 上传 outbox，同一事务。 */
    suspend fun answerQuestion(input: AnswerInput): String {
        val eventId = uuidV7()
        /**
         * The stamp is taken before the transaction opens, and the answered-at time comes from a
         * separate clock read.
         */
        val (hlc, counter) = nextHlc()
        val now = System.currentTimeMillis()
        val answer = AnswerRecordEntity(
            eventId, input.userId, input.bankId,
            input.questionUid, input.questionVersion,
            input.sessionId, input.mode, input.answerJson,
            input.isCorrect, input.judgeState,
            input.usedSeconds, now,
            hlc, counter, 0L, "pending",
        )
        val sessionAnswer = SessionAnswerEntity(
            input.sessionId, input.questionUid,
            1, input.answerJson,
            false, hlc,
        )
        /**
         * The payload is built with string templates: answerJson is inserted unquoted, so it must
         * already be JSON text, and the other strings are inserted as they are.
         */
        val outboxItem = OutboxEntity(
            eventId, "answer", "upsert",
            input.bankId,
            """{"questionUid":"${input.questionUid}","questionVersion":${input.questionVersion},"sessionId":"${input.sessionId}","mode":"${input.mode}","answer":${input.answerJson},"usedSeconds":${input.usedSeconds},"answeredAtMs":$now}""",
            hlc, counter, abs(eventId.hashCode()).toLong(),
            0, 0L, now,
        )
        db.withTransaction {
            answers.insert(answer)
            sessions.upsertAnswer(sessionAnswer)
            outbox.enqueue(outboxItem)
        }
        return eventId
    }

    data class AttemptInput(
        val userId: Long,
        val bankId: Long,
        val paperUid: String,
        val mode: String,
        val score: Int,
        val correct: Int,
        val wrong: Int,
        val total: Int,
        val usedSeconds: Int,
    )

    /** 提交试卷：整卷结果 + 会话置 deleted（已完成） + 上传 outbox，同一事务。 */
    suspend fun submitPaper(input: AttemptInput, session: PracticeSessionEntity?) {
        val eventId = uuidV7()
        val (hlc, counter) = nextHlc()
        val now = System.currentTimeMillis()
        val attempt = PaperAttemptEntity(
            eventId, input.userId, input.bankId,
            input.paperUid, input.mode, input.score,
            input.correct, input.wrong,
            input.total, input.usedSeconds,
            now, hlc, 0L, "pending",
        )
        val outboxItem = OutboxEntity(
            eventId, "attempt", "upsert",
            input.bankId,
            """{"paperUid":"${input.paperUid}","mode":"${input.mode}","score":${input.score},"correctCount":${input.correct},"wrongCount":${input.wrong},"totalCount":${input.total},"usedSeconds":${input.usedSeconds},"atMs":$now}""",
            hlc, counter, abs(eventId.hashCode()).toLong(),
            0, 0L, now,
        )
        db.withTransaction {
            attempts.insert(attempt)
            // With a null session, only the attempt and its outbox entry are written.
            session?.let { sessions.upsert(it.copy(deleted = true, sync_state = "pending")) }
            outbox.enqueue(outboxItem)
        }
    }

    /** 把判题结果落库，并推进 HLC。 */
    suspend fun applyJudged(e: AnswerJudgedEntity) {
        // The judged row is stored even when no matching local answer exists.
        judged.upsert(e)
        // 本地没有同 eventId 的作答记录时直接返回
        val local = answers.byEventId(e.entity_id) ?: return
        // The state becomes synced only when the judge says judged and the local row is already
        // synced; otherwise the local state is kept.
        val st = if (e.judge_state == "judged" && local.sync_state == "synced") "synced" else local.sync_state
        answers.markSynced(local.event_id, local.seq, st)
        // 覆盖判题字段
        db.withTransaction {
            // If the judge sends a null is_correct, the locally recorded value is kept.
            answers.updateJudged(local.event_id, e.is_correct ?: local.is_correct, e.judge_state)
        }
        // This is reached only when a local answer was found.
        absorbHlc(e.hlc_ms)
    }

    companion object {
        /** UUIDv7：毫秒时间戳 + 随机尾。 */
        fun uuidV7(): String {
            // Keeps the low 48 bits of the time; shifted left by 16, they fill the top of the high
            // word, above the version nibble 7 and 12 random bits.
            val ms = System.currentTimeMillis() and 0xFFFF_FFFF_FFFFL
            val rand = SecureRandom()
            val high = (ms shl 16) or (0x7000L) or (rand.nextInt(4096).toLong() and 0xFFFL)
            // Takes up to 15 hex digits of a random long, which is at most 60 bits. A value with
            // leading zero nibbles gives a shorter hex string and therefore fewer bits.
            val low = java.lang.Long.toHexString(rand.nextLong()).take(15).let { hex ->
                var v = 0L
                for (c in hex) { v = (v shl 4) or java.lang.Character.digit(c, 16).toLong() }
                // OR with Long.MIN_VALUE sets the top bit of the low word.
                Long.MIN_VALUE or v
            }
            return UUID(high, low).toString()
        }
    }
}
