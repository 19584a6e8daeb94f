/*
 * Serializable error-body shape; every field is optional with a null default.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ApiErrorDto(
    val message: JsonElement? = null,
    val statusCode: Int? = null,
    val code: String? = null,
)
