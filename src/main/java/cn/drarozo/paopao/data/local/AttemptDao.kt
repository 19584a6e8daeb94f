package cn.drarozo.paopao.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AttemptDao {
    /**
     * IGNORE keeps an existing row with the same primary key; the returned id is then -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: PaperAttemptEntity): Long

    /**
     * The attempt with the highest hlc_ms wins.
     */
    @Query(
        "SELECT * FROM paper_attempt WHERE bank_id = :bankId AND paper_uid = :paperUid " +
            "ORDER BY hlc_ms DESC LIMIT 1",
    )
    suspend fun latest(bankId: Long, paperUid: String): PaperAttemptEntity?
}
