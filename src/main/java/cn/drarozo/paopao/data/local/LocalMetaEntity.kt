package cn.drarozo.paopao.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Key/value meta of the local store: hlcMs, hlcCounter, deviceId.
 */
@Entity(tableName = "local_meta")
data class LocalMetaEntity(
    @PrimaryKey val key: String,
    val value: String,
)
