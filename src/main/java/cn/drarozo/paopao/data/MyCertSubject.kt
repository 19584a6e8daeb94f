package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

/**
 * 证书下的一个科目。
 */
@Serializable
data class MyCertSubject(
    val id: String = "",
    val name: String = "",
)
