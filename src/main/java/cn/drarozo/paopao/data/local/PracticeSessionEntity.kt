/*
 * Defines the Room row stored in table practice_session, one row per string session_id;
 * remaining_seconds may be null, and deletion is kept as a column value rather than by removing
 * the row.
 */
package cn.drarozo.paopao.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Index column order matters here: the index serves filters that start with user_id, then add
 * bank_id, mode and scope.
 */
@Entity(tableName = "practice_session", indices = [Index("user_id", "bank_id", "mode", "scope")])
data class PracticeSessionEntity(
    @PrimaryKey val session_id: String,
    val user_id: Long,
    val bank_id: Long,
    val mode: String,
    val scope: String,
    val epoch: Int,
    val sheet_uids: String,
    val sheet_hash: String,
    val order_seed: Long,
    val last_index: Int,
    val remaining_seconds: Int?,
    val deleted: Boolean,
    val hlc_ms: Long,
    val hlc_counter: Int,
    val seq: Long,
    val sync_state: String
)
