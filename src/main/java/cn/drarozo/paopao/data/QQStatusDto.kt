/*
 * Holds QQ status; missing JSON keys decode as disabled with an empty appId.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class QQStatusDto(
    val enabled: Boolean = false,
    val appId: String = ""
)
