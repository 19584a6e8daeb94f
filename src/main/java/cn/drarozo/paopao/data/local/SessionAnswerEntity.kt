/*
 * Room row for one session's answer to one question; session_id and question_uid together form the
 * primary key.
 */
package cn.drarozo.paopao.data.local

import androidx.room.Entity

@Entity(tableName = "session_answer", primaryKeys = ["session_id", "question_uid"])
data class SessionAnswerEntity(
val session_id: String, val question_uid: String,
val epoch: Int, val answer: String?, val cleared: Boolean, val answer_hlc_ms: Long)
