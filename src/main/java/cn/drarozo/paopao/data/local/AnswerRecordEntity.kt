package cn.drarozo.paopao.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The (bank_id, question_uid, hlc_ms) index backs lookups by bank and question in clock order; the
 * sync_state index backs selection by sync state. Every extra index adds write cost on each
 * inserted answer.
 */
@Entity(
    tableName = "answer_record",
    indices = [Index("bank_id", "question_uid", "hlc_ms"), Index("sync_state")],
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
