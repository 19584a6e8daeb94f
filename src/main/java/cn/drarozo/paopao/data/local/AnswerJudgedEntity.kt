package cn.drarozo.paopao.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** 判题事件记录。 */
@Entity(
    tableName = "answer_judged",
    indices = [Index(value = ["entity_id"])],
)
/**
 * The index on entity_id serves reads of one entity's judgments.
 */
data class AnswerJudgedEntity(
    @PrimaryKey val event_id: String,
    val entity_id: String,
    val question_uid: String,
    val is_correct: Boolean?,
    val score: Int?,
    val judge_state: String,
    val source: String,
    val origin_device: String,
    val hlc_ms: Long,
    val seq: Long,
    val sync_state: String,
)
