/*
 * Carries an account's profile, role, managed subjects and login binding flags as one serializable
 * value.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails without a hasPassword key, since it has no default; any other missing field takes
 * its default.
 */
@Serializable
data class AuthUser(
    val id: String = "",
    val username: String = "",
    val realName: String? = null,
    val phone: String? = null,
    val avatarUrl: String? = null,
    val role: String = "USER",
    val managedSubjects: List<String> = emptyList(),
    /** 该账号是否设置过密码。 */
    val hasPassword: Boolean,
    /** 各微信端绑定情况。 */
    val wxBindings: Map<String, Boolean> = emptyMap(),
    /** 支付宝是否已绑定。 */
    val alipayBound: Boolean = false,
    /** QQ 是否已绑定。 */
    val qqBound: Boolean = false
)
