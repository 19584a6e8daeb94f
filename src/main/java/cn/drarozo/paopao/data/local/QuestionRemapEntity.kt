/*
 * Room row mapping an old phys_id to its new phys_id and uid.
 */
package cn.drarozo.paopao.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "question_remap")
data class QuestionRemapEntity(
@PrimaryKey val old_phys_id: Long, val new_phys_id: Long, val uid: String)
