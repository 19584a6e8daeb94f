package cn.drarozo.paopao.data.local

/**
 * answer is nullable; cleared and answer_hlc_ms are kept beside it per question and epoch.
 */
data class SessionAnswerEntity(
val session_id: String, val question_uid: String,
val epoch: Int, val answer: String?, val cleared: Boolean, val answer_hlc_ms: Long)
