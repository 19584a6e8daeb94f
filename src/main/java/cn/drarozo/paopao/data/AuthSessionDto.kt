/*
 * Pairs a session token with its AuthUser as one kotlinx.serialization-serializable value.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthSessionDto(
    val token: String,
    val user: AuthUser
)
