package cn.drarozo.paopao.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 收藏的当前状态行。
 * `on_state` 为期望终态；`pending_op` 为当前未决的远端动作。
 */
@Entity(tableName = "favorite")
data class FavoriteEntity(
    @PrimaryKey val question_uid: String,
    val added_at: Long,
    val on_state: Boolean,
    val pending_op: String,
    val hlc_ms: Long,
    val seq: Long,
)
