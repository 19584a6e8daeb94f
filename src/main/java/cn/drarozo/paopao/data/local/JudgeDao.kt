/*
 * Stores judged-answer rows: upsert replaces any row with a clashing key, and latestOf returns one
 * entity's row with the highest hlc_ms, or null when there is none.
 */
package cn.drarozo.paopao.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface JudgeDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(e: AnswerJudgedEntity)

    @Query("SELECT * FROM answer_judged WHERE entity_id=? ORDER BY hlc_ms DESC LIMIT 1")
    suspend fun latestOf(entityId: String): AnswerJudgedEntity?
}
