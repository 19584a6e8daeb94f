/*
 * Serializable page of community topics; absent fields decode as an empty list and null cursor.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class CommunityPage(
    val items: List<CommunityTopic> = emptyList(),
    val nextCursor: String? = null,
)
