/*
 * Holds one last_seq and paging_upper_bound pair per scope, keyed by scope.
 */
package cn.drarozo.paopao.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_cursor")
data class SyncCursorEntity(
    @PrimaryKey val scope: String,
    val last_seq: Long,
    val paging_upper_bound: Long,
)
