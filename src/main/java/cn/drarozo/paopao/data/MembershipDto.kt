/*
 * Serializable membership record tying an entry to a subject by id.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

/**
 * Decoding needs only subjectId; a missing status becomes ACTIVE.
 */
@Serializable
data class MembershipDto(
    val id: String? = null,
    val subjectId: String,
    val status: String = "ACTIVE",
    val subject: SubjectDto? = null
)
