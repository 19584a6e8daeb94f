/*
 * Room DAO for sync_cursor: get returns the cursor for one scope or null, put replaces a
 * conflicting row, and all lists every stored cursor.
 */
package cn.drarozo.paopao.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
public interface CursorDao {
  @Query("SELECT * FROM sync_cursor WHERE scope = :scope")
  public suspend fun get(scope: String): SyncCursorEntity?

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  public suspend fun put(e: SyncCursorEntity)

  @Query("SELECT * FROM sync_cursor")
  public suspend fun all(): List<SyncCursorEntity>
}
