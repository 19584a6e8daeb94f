/*
 * Maps the last login method and each provider's availability to the one quick-login entry, by
 * exact lowercase string match.
 */
package cn.drarozo.paopao.ui.auth

/**
 * 登录页「快捷登录入口」的纯状态求解——无 Android/Compose 依赖，可单测。
 *
 * 口径：lastLoginMethod + 三方可用性 → 求出 [LoginQuickEntry]（露出哪个快捷图标/无）。
 */
object LoginQuickStyle {
    /**
     * 上次用三方方式「且该方式本机可用」→ 该方式为快捷入口；否则 [LoginQuickEntry.None]。
     * 已支持方式：wechat 微信、qq、alipay。
     */
    fun resolve(
        lastLoginMethod: String?,
        wechatAvailable: Boolean,
        alipayAvailable: Boolean,
        qqAvailable: Boolean,
    ): LoginQuickEntry = when {
        // The branches cannot overlap, so order is irrelevant; for example "qq" with qqAvailable
        // false matches none and yields None.
        lastLoginMethod == "wechat" && wechatAvailable -> LoginQuickEntry.Wechat
        lastLoginMethod == "alipay" && alipayAvailable -> LoginQuickEntry.Alipay
        lastLoginMethod == "qq" && qqAvailable -> LoginQuickEntry.QQ
        else -> LoginQuickEntry.None   // 无上次方式，或该方式不可用
    }
}
