package cn.drarozo.paopao.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OutboxDao {
    /**
     * ABORT makes a duplicate key throw instead of silently replacing a queued event. The returned
     * Long is the rowid.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun enqueue(e: OutboxEntity): Long

    // send_at 仅为"下次可发时间"，不用于排序；按 tx_group_id 稳定排序。
    @Query("SELECT * FROM outbox WHERE send_state='pending' AND (send_at IS NULL OR send_at<=:now) ORDER BY tx_group_id ASC LIMIT :limit")
    suspend fun take(now: Long, limit: Int = 200): List<OutboxEntity>

    @Query("UPDATE outbox SET send_state='ack' WHERE event_id=:eventId")
    suspend fun ack(eventId: String)
    @Query("UPDATE outbox SET send_state='dead_letter' WHERE event_id=:eventId")
    suspend fun deadLetter(eventId: String)
    /**
     * This only bumps the count and pushes send_at forward. send_state stays unchanged, so a
     * pending row is picked up again by take once nextAt passes.
     */
    @Query("UPDATE outbox SET retry_count=retry_count+1, send_at=:nextAt WHERE event_id=:eventId")
    suspend fun scheduleRetry(eventId: String, nextAt: Long)

    // 未同步条数（pending / failed / dead_letter），供 UI 展示
    @Query("SELECT COUNT(*) FROM outbox WHERE send_state IN ('pending','failed','dead_letter')")
    fun pendingCount(): Flow<Int>

    // outbox 中最小的 tx_group_id；表空时为 null
    @Query("SELECT MIN(tx_group_id) FROM outbox")
    suspend fun lastTxGroup(): Long?
}
