/*
 * Serializable record of a user paper, whose defaults let JSON lacking any field still decode.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class UserPaper(
    val id: String = "",
    val name: String = "",
    val questionCount: Int = 0,
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
