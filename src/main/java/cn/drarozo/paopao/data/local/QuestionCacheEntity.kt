/*
 * Defines the Room row cached in table question_cache, one row per string uid, so a later insert
 * with the same uid overwrites it under the DAO's REPLACE strategy.
 */
package cn.drarozo.paopao.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * This bank_id, chapter_uid index matches the filter used by the DAO's byChapter query.
 */
@Entity(tableName = "question_cache", indices = [Index("bank_id", "chapter_uid")])
data class QuestionCacheEntity(
    @PrimaryKey val uid: String,
    val bank_id: Long,
    val phys_id: Long,
    val version: Int,
    val type: String,
    val stem: String,
    val image_url: String,
    val options: String,
    val answer: String,
    val analysis: String,
    val difficulty: String,
    val chapter_uid: String,
    val updated_at: Long
)
