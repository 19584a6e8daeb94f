package cn.drarozo.paopao.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 上传队列中的一条事件。next_retry_at 为下次可发时间；payload 为事件 JSON 文本。
 */
@Entity(tableName = "outbox", indices = [Index("next_retry_at")])
data class OutboxEntity(
    @PrimaryKey val event_id: String,
    val type: String,
    val op: String,
    val bank_id: Long,
    val payload: String,
    val hlc_ms: Long,
    val hlc_counter: Int,
    val same_tx_group: Long,
    val retry_count: Int,
    val next_retry_at: Long,
    val created_at: Long,
)
