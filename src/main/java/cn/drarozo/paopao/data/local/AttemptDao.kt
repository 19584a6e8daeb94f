package cn.drarozo.paopao.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AttemptDao {
    /**
     * REPLACE overwrites an existing row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: PaperAttemptEntity): Long

    /**
     * Attempts are recorded when they are finished, so the latest at_ms is the newest activity.
     */
    @Query(
        "SELECT * FROM paper_attempt WHERE bank_id = :bankId AND paper_uid = :paperUid " +
            "ORDER BY at_ms DESC LIMIT 1",
    )
    suspend fun latest(bankId: Long, paperUid: String): PaperAttemptEntity?
}
