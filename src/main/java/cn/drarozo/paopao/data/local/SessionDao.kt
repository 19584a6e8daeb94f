package cn.drarozo.paopao.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SessionDao {
    /**
     * REPLACE overwrites an existing session with the same key rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: PracticeSessionEntity)
    /**
     * Same replace-on-conflict rule applies to each stored answer.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertAnswer(e: SessionAnswerEntity)
    /**
     * Sessions marked deleted are skipped; among the rest only the most recently updated one for
     * this user, bank, mode and scope is returned, or null if none.
     */
    @Query("SELECT * FROM practice_session WHERE user_id=:userId AND bank_id=:bankId AND mode=:mode AND scope=:scope AND deleted=0 ORDER BY hlc_ms DESC LIMIT 1")
    suspend fun active(userId: Long, bankId: Long, mode: String, scope: String): PracticeSessionEntity?
    @Query("SELECT * FROM session_answer WHERE session_id=:sessionId") suspend fun answers(sessionId: String): List<SessionAnswerEntity>
}
