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

    // next_retry_at 仅为"下次可发时间"，不用于排序；按 same_tx_group 稳定排序。
    @Query("SELECT * FROM outbox WHERE next_retry_at<=:now ORDER BY same_tx_group ASC LIMIT :limit")
    suspend fun take(now: Long, limit: Int = 200): List<OutboxEntity>

    // 服务端已收下（inserted / duplicated）：出队
    @Query("DELETE FROM outbox WHERE event_id=:eventId")
    suspend fun ack(eventId: String)
    // 服务端拒收：行留在表中，next_retry_at 置为最大值，take 不再取到
    @Query("UPDATE outbox SET next_retry_at=9223372036854775807 WHERE event_id=:eventId")
    suspend fun deadLetter(eventId: String)
    /**
     * This only bumps the count and pushes next_retry_at forward, so the row is picked up again
     * by take once nextAt passes.
     */
    @Query("UPDATE outbox SET retry_count=retry_count+1, next_retry_at=:nextAt WHERE event_id=:eventId")
    suspend fun scheduleRetry(eventId: String, nextAt: Long)

    // 未同步条数（待发 / 重试中 / 拒收），供 UI 展示
    @Query("SELECT COUNT(*) FROM outbox")
    fun pendingCount(): Flow<Int>

    // outbox 中最小的 same_tx_group；表空时为 null
    @Query("SELECT MIN(same_tx_group) FROM outbox")
    suspend fun minTxGroup(): Long?
}
