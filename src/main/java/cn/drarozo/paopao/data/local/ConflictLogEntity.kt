/*
 * Room row for conflict_log; the id default of 0 lets the database assign the id on insert, and
 * notified is stored as 1 or 0.
 */
package cn.drarozo.paopao.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "conflict_log")
public data class ConflictLogEntity(
  @PrimaryKey(autoGenerate = true)
  public val id: Long = 0,
  public val kind: String,
  public val entity: String,
  public val local_hlc_ms: Long,
  public val remote_hlc_ms: Long,
  public val verdict: String,
  public val notified: Boolean,
  public val at_ms: Long,
)
