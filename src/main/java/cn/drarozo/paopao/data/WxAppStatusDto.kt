/*
 * Serializable status with an enabled flag and an appid, each given a default when absent from the
 * input.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class WxAppStatusDto(
    val enabled: Boolean = false,
    val appid: String = ""
)
