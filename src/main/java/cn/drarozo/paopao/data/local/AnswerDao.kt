/*
 * Declares the Room queries on the answer_record table. Answer events are inserted once each, and
 * the sync and judging state of one event is later updated by event_id. Reads report per-user,
 * per-bank progress: which questions were answered and which were answered wrongly last time.
 */
package cn.drarozo.paopao.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AnswerDao {
    /**
     * With IGNORE, a row whose unique or primary key already exists is skipped without an error,
     * so re-inserting the same event leaves the stored row as it was.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(e: AnswerRecordEntity): Long

    @Query("SELECT * FROM answer_record WHERE event_id=:eventId")
    suspend fun byEventId(eventId: String): AnswerRecordEntity?

    @Query("SELECT COUNT(DISTINCT question_uid) FROM answer_record WHERE user_id=:userId AND bank_id=:bankId")
    suspend fun answeredCount(userId: Long, bankId: Long): Int

    @Query("SELECT DISTINCT question_uid FROM answer_record WHERE user_id=:userId AND bank_id=:bankId")
    suspend fun answeredUids(userId: Long, bankId: Long): List<String>

    /**
     * For each question the user answered in the bank, this finds the row with the highest hlc_ms
     * and keeps the question only if that row's is_correct is 0. A NULL is_correct is not matched,
     * so unjudged questions are left out.
     */
    @Query("""
        SELECT a.question_uid FROM answer_record a
        JOIN (SELECT question_uid, MAX(hlc_ms) AS m FROM answer_record
              WHERE user_id=:userId AND bank_id=:bankId GROUP BY question_uid) t
          ON a.question_uid=t.question_uid AND a.hlc_ms=t.m
        WHERE a.is_correct=0
    """)
    suspend fun wrongUids(userId: Long, bankId: Long): List<String>

    /**
     * Ties on hlc_ms go to the larger event_id, and results are not limited to one bank.
     */
    @Query("SELECT * FROM answer_record WHERE user_id=:userId AND question_uid=:questionUid ORDER BY hlc_ms DESC, event_id DESC LIMIT 1")
    suspend fun latestByQuestion(userId: Long, questionUid: String): AnswerRecordEntity?

    @Query("UPDATE answer_record SET sync_state=:state, seq=:seq WHERE event_id=:eventId")
    suspend fun markSynced(eventId: String, seq: Long, state: String = "synced")

    @Query("UPDATE answer_record SET sync_state='failed' WHERE event_id=:eventId")
    suspend fun markFailed(eventId: String)

    @Query("UPDATE answer_record SET is_correct=:isCorrect, judge_state=:judgeState WHERE event_id=:eventId")
    suspend fun updateJudged(eventId: String, isCorrect: Boolean?, judgeState: String)

}
