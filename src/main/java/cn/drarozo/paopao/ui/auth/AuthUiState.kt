package cn.drarozo.paopao.ui.auth

/** 登录共享状态：busy / error / tip / loggedIn，以及各第三方登录的开关、appId 与绑定 ticket。 */
data class AuthUiState(
    val busy: Boolean = false,
    val error: String? = null,
    /** 轻量非阻断提示（如「已发送」）。与 error 区分：error=失败红字，tip=正向提示。 */
    val tip: String? = null,
    /** 登录流程已完成。 */
    val loggedIn: Boolean = false,
    // 第三方登录是否可用：决定登录页是否显示对应入口。
    val alipayEnabled: Boolean = false,
    /** 支付宝登录后待绑定时的 ticket。 */
    val alipayBindTicket: String? = null,
    val wxEnabled: Boolean = false,
    val wxAppId: String = "",
    val wxBindTicket: String? = null,
    val qqEnabled: Boolean = false,
    val qqAppId: String = "",
    val qqBindTicket: String? = null,
    /** 上次登录方式（如 wechat/qq/alipay）：登录页据此决定快捷入口。 */
    val lastLoginMethod: String? = null
)
