package cn.drarozo.paopao.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Each single-column index backs a lookup by question, session, bank, sync state or clock; every
 * extra index adds write cost on each inserted answer.
 */
@Entity(
    tableName = "answer_records",
    indices = [Index("question_uid"), Index("session_id"), Index("bank_id"), Index("sync_state"), Index("hlc_ms")],
)
/**
 * Null is_correct leaves correctness unset; judge_state carries the judging status separately.
 */
data class AnswerRecordEntity(
    @PrimaryKey val event_id: String,
    val user_id: Long,
    val bank_id: Long,
    val question_uid: String,
    val question_version: Int,
    val session_id: String,
    val mode: String,
    val answer: String,
    val is_correct: Boolean?,
    val judge_state: String,
    val used_seconds: Int,
    val answered_at: Long,
    val hlc_ms: Long,
    val hlc_counter: Int,
    val seq: Long,
    val sync_state: String,
)
