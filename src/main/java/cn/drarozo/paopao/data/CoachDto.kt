/*
 * Serializable coaching payload in which absent fields decode as null or an empty tips list.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class CoachDto(
    val summary: String? = null,
    val nextFocus: String? = null,
    val tips: List<String> = emptyList(),
    val source: String? = null,
)
