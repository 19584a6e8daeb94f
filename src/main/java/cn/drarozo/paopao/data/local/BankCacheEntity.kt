/*
 * Room row for table bank_cache, with one cached bank per primary key bank_id.
 */
package cn.drarozo.paopao.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "bank_cache")
public data class BankCacheEntity(
  @PrimaryKey
  public val bank_id: Long,
  public val uid: String,
  public val name: String,
  public val content_version: Int,
  public val archived: Boolean,
  public val manifest_at: Long,
)
