/*
 * Room DAO for conflict_log: log appends a row, and trim drops rows far below the newest id.
 */
package cn.drarozo.paopao.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
public interface ConflictLogDao {
  @Insert
  public suspend fun log(e: ConflictLogEntity)

  @Query("DELETE FROM conflict_log WHERE id <= (SELECT MAX(id) FROM conflict_log) - 200")
  public suspend fun trim()
}
