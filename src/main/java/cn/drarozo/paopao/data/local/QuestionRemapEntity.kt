package cn.drarozo.paopao.data.local

/**
 * Holds an old_phys_id to new_phys_id pairing together with the question uid.
 */
data class QuestionRemapEntity(
val old_phys_id: Long, val new_phys_id: Long, val uid: String)
