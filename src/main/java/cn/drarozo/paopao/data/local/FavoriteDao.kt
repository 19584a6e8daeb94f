/*
 * Declares suspending access to the favorite table: a replacing upsert, a list of rows whose
 * on_state is 1, and a lookup by question_uid.
 */
package cn.drarozo.paopao.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FavoriteDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(e: FavoriteEntity)

    @Query("SELECT * FROM favorite WHERE on_state=1")
    suspend fun allOn(): List<FavoriteEntity>

    @Query("SELECT * FROM favorite WHERE question_uid=:uid")
    suspend fun byUid(uid: String): FavoriteEntity?
}
