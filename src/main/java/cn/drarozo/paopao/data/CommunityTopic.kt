/*
 * Serializable community topic: only id is required, and every other field defaults to empty text
 * or false when absent.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class CommunityTopic(
    val id: String,
    val title: String = "",
    val summary: String = "",
    val sticky: Boolean = false,
    val createdAt: String = "",
    val categoryName: String = "",
    val contentHtml: String = "",
)
