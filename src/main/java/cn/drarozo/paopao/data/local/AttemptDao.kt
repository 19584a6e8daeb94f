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
     * Unfinished attempts sort by started_at, finished ones by finished_at, so the newest activity
     * wins.
     */
    @Query(
        "SELECT * FROM paper_attempts WHERE bank_id = :bankId AND paper_uid = :paperUid " +
            "ORDER BY COALESCE(finished_at, started_at) DESC LIMIT 1",
    )
    suspend fun latest(bankId: Long, paperUid: String): PaperAttemptEntity?
}
