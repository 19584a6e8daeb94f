package cn.drarozo.paopao.ui.auth

/**
 * 登录页的「快捷登录入口」稳定标识——即第三方登录行上露出的唯一快捷图标（或无）。
 *
 * - [None]：无快捷入口，或上次方式不可用。
 * - [Wechat] / [Alipay] / [QQ]：上次用该方式**且本机可用** → 该方式作为快捷入口。
 *
 * 由纯函数 [LoginQuickStyle.resolve] 求出。
 */
enum class LoginQuickEntry {
    None, Wechat, Alipay, QQ;

    val visible: Boolean get() = this != None
}
