/*
 * String key-value store: put replaces the value under an existing key, and get returns null for a
 * missing key.
 */
package cn.drarozo.paopao.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MetaDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(e: LocalMetaEntity)

    @Query("SELECT value FROM local_meta WHERE `key`=?")
    suspend fun get(key: String): String?
}
