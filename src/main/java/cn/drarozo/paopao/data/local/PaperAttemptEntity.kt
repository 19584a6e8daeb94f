package cn.drarozo.paopao.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 一次整卷提交的结果。
 */
@Entity(tableName = "paper_attempt", indices = [Index("bank_id", "paper_uid", "hlc_ms")])
data class PaperAttemptEntity(
    @PrimaryKey val event_id: String,
    val user_id: Long,
    val bank_id: Long,
    val paper_uid: String,
    val mode: String,
    val score: Int,
    val correct_count: Int,
    val wrong_count: Int,
    val total_count: Int,
    val used_seconds: Int,
    val at_ms: Long,
    val hlc_ms: Long,
    val seq: Long,
    val sync_state: String,
)
