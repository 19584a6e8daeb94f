// Backend stand-in: a stand-in of the app's server for running and testing here (not the real
// service). This file: accounts, SMS codes, sessions, profile, third-party sign-in and bindings.
//
// Third-party identities: the WeChat login code and the Alipay auth code are taken as the identity
// itself (the same code always means the same WeChat/Alipay user); a QQ access token must read
// "qqtoken.<openid>" (what the com.tencent.tauth stand-in hands out) and the openid is the identity.
// The first login of an unknown identity answers {needBind:true, bindTicket}; binding it to a phone
// (with an SMS code) signs in, creating the account when the phone is new.
package stubs.backend

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun ok(): JsonElement = buildJsonObject { put("ok", true) }

private val PHONE = Regex("""^1\d{10}$""")

private fun phoneOf(c: Call, key: String = "phone"): String {
    val phone = c.required(key, "手机号")
    if (!PHONE.matches(phone)) throw StubError(400, "手机号格式不正确")
    return phone
}

private fun checkNewPassword(pw: String?): String {
    if (pw == null || pw.length < 6) throw StubError(400, "密码至少 6 位")
    return pw
}

private enum class Provider(val label: String) { WECHAT("微信"), ALIPAY("支付宝"), QQ("QQ") }

private fun StubState.identityOwner(p: Provider, id: String): User? = users.values.firstOrNull {
    when (p) {
        Provider.WECHAT -> id in it.wechat.values
        Provider.ALIPAY -> it.alipayId == id
        Provider.QQ -> it.qqOpenId == id
    }
}

private fun StubState.bindIdentity(u: User, p: Provider, id: String, platform: String?) {
    val owner = identityOwner(p, id)
    if (owner != null && owner.id != u.id) throw StubError(409, "该${p.label}已绑定其他账号")
    when (p) {
        Provider.WECHAT -> u.wechat[platform ?: "android"] = id
        Provider.ALIPAY -> u.alipayId = id
        Provider.QQ -> u.qqOpenId = id
    }
}

private fun qqOpenId(token: String?): String {
    val t = token?.trim().orEmpty()
    if (!t.startsWith("qqtoken.") || t.length <= "qqtoken.".length) throw StubError(400, "QQ 授权无效，请重试")
    return t.removePrefix("qqtoken.")
}

private fun codeIdentity(code: String?, p: Provider): String =
    code?.trim()?.takeIf { it.isNotEmpty() } ?: throw StubError(400, "${p.label}授权码为空")

/** Signs in the owner of the identity, or asks the app to bind a phone first. */
private fun StubState.thirdPartyLogin(p: Provider, id: String, platform: String?): JsonElement {
    identityOwner(p, id)?.let { return session(it) }
    val ticket = randomHex(16)
    tickets[ticket] = Ticket(p.name, id, platform, now())
    return buildJsonObject { put("needBind", true); put("bindTicket", ticket) }
}

private fun StubState.thirdPartyBind(c: Call, p: Provider): JsonElement {
    val ticketId = c.required("bindTicket", "绑定凭证")
    val ticket = tickets[ticketId]?.takeIf { it.provider == p.name && now() - it.atMs < 30 * 60_000 }
        ?: throw StubError(400, "绑定凭证已失效，请重新登录")
    val phone = phoneOf(c)
    useSms(phone, c.str("code"))
    tickets.remove(ticketId)
    val user = userByPhone(phone) ?: createUser(phone, null, phone = phone)
    bindIdentity(user, p, ticket.identity, c.str("platform") ?: ticket.platform)
    return session(user)
}

internal fun Router.authRoutes(st: StubState) {
    post("auth/login", auth = false) { c ->
        val name = c.required("username", "用户名")
        val user = st.userByLogin(name)
        if (user == null || !st.checkPassword(user, c.str("password"))) throw StubError(401, "用户名或密码错误")
        st.session(user)
    }
    post("auth/register", auth = false) { c ->
        val name = c.required("username", "用户名")
        if (name.length < 3) throw StubError(400, "用户名至少 3 个字符")
        val password = checkNewPassword(c.str("password"))
        if (st.userByLogin(name) != null) throw StubError(409, "用户名已被注册")
        st.session(st.createUser(name, password, realName = c.str("realName")))
    }
    post("auth/sms/code", auth = false) { c ->
        st.sendSms(phoneOf(c), c.str("scene") ?: "login")
        ok()
    }
    post("auth/phone/login", auth = false) { c ->
        val phone = phoneOf(c)
        st.useSms(phone, c.str("code"))
        st.session(st.userByPhone(phone) ?: st.createUser(phone, null, phone = phone))
    }
    post("auth/phone/register", auth = false) { c ->
        val phone = phoneOf(c)
        val password = checkNewPassword(c.str("password"))
        if (st.userByPhone(phone) != null || st.userByName(phone) != null) throw StubError(409, "该手机号已注册，请直接登录")
        st.useSms(phone, c.str("code"))
        st.session(st.createUser(phone, password, phone = phone))
    }
    post("auth/phone/resetPwd", auth = false) { c ->
        val phone = phoneOf(c)
        val password = checkNewPassword(c.str("newPassword"))
        val user = st.userByPhone(phone) ?: throw StubError(404, "该手机号未注册")
        st.useSms(phone, c.str("code"))
        user.passwordHash = st.hashPassword(password)
        st.tokens.values.removeAll { it == user.id }
        ok()
    }

    get("auth/wx-app", auth = false) { st.thirdParty["wechat"].asObj() }
    get("auth/alipay", auth = false) { st.thirdParty["alipay"].asObj() }
    get("auth/qq", auth = false) { st.thirdParty["qq"].asObj() }

    post("auth/wx-app-login", auth = false) { c ->
        st.thirdPartyLogin(Provider.WECHAT, codeIdentity(c.str("code"), Provider.WECHAT), c.str("platform"))
    }
    post("auth/wx-app-bind", auth = false) { c -> st.thirdPartyBind(c, Provider.WECHAT) }
    post("auth/wx-app-link") { c ->
        st.bindIdentity(c.me, Provider.WECHAT, codeIdentity(c.str("code"), Provider.WECHAT), c.str("platform"))
        ok()
    }
    post("auth/wx-app-unbind") { c ->
        val platform = c.str("platform") ?: "android"
        if (c.me.wechat.remove(platform) == null) throw StubError(400, "尚未绑定微信")
        ok()
    }

    post("auth/alipay/prepare", auth = false) {
        val appId = st.thirdParty["alipay"].asObj().s("appid").orEmpty()
        buildJsonObject {
            // The sign field is the fixed text "stub", not the RSA2 signature over the other
            // fields that the sign_type value declares and that a real Alipay auth info carries.
            put("authInfo", "apiname=com.alipay.account.auth&app_id=$appId&app_name=mc&auth_type=AUTHACCOUNT" +
                "&biz_type=openservice&method=alipay.open.auth.sdk.code.get&pid=2088000000000000" +
                "&product_id=APP_FAST_LOGIN&scope=kuaijie&sign_type=RSA2&target_id=${st.randomHex(8)}&sign=stub")
        }
    }
    post("auth/alipay-login", auth = false) { c ->
        st.thirdPartyLogin(Provider.ALIPAY, codeIdentity(c.str("authCode"), Provider.ALIPAY), null)
    }
    post("auth/alipay-bind", auth = false) { c -> st.thirdPartyBind(c, Provider.ALIPAY) }
    post("auth/alipay-link") { c ->
        st.bindIdentity(c.me, Provider.ALIPAY, codeIdentity(c.str("authCode"), Provider.ALIPAY), null)
        ok()
    }
    post("auth/alipay-unbind") { c ->
        if (c.me.alipayId == null) throw StubError(400, "尚未绑定支付宝")
        c.me.alipayId = null
        ok()
    }

    post("auth/qq-login", auth = false) { c -> st.thirdPartyLogin(Provider.QQ, qqOpenId(c.str("accessToken")), null) }
    post("auth/qq-bind", auth = false) { c -> st.thirdPartyBind(c, Provider.QQ) }
    post("auth/qq-link") { c ->
        st.bindIdentity(c.me, Provider.QQ, qqOpenId(c.str("accessToken")), null)
        ok()
    }
    post("auth/qq-unbind") { c ->
        if (c.me.qqOpenId == null) throw StubError(400, "尚未绑定 QQ")
        c.me.qqOpenId = null
        ok()
    }

    get("auth/me") { c -> st.userJson(c.me) }
    patch("auth/me") { c ->
        c.str("realName")?.let { c.me.realName = it.trim().ifEmpty { null } }
        st.userJson(c.me)
    }
    post("auth/avatar") { c ->
        val file = c.file("file")
        if (file.bytes.isEmpty()) throw StubError(400, "图片为空")
        val ext = file.fileName.substringAfterLast('.', "").lowercase().takeIf { it.length in 2..4 } ?: "png"
        val path = "/uploads/avatars/${c.me.id}-${st.randomHex(4)}.$ext"
        st.avatars[path] = file.contentType to file.bytes
        c.me.avatarUrl = path
        st.userJson(c.me)
    }
    post("auth/change-password") { c ->
        val u = c.me
        val password = checkNewPassword(c.str("newPassword"))
        val old = c.str("oldPassword")
        val code = c.str("code")
        when {
            old != null -> if (!st.checkPassword(u, old)) throw StubError(400, "原密码错误")
            code != null -> st.useSms(u.phone ?: throw StubError(400, "未绑定手机号"), code)
            u.passwordHash != null || u.phone != null -> throw StubError(400, "请输入原密码或验证码")
        }
        u.passwordHash = st.hashPassword(password)
        st.tokens.values.removeAll { it == u.id }
        st.session(u)
    }
    post("auth/bind-phone") { c ->
        val u = c.me
        val phone = phoneOf(c)
        st.userByPhone(phone)?.let { if (it.id != u.id) throw StubError(409, "该手机号已绑定其他账号") }
        if (u.phone != null && u.phone != phone) {
            val oldCode = c.str("oldCode")
            val oldPassword = c.str("oldPassword")
            when {
                oldPassword != null -> if (!st.checkPassword(u, oldPassword)) throw StubError(400, "密码错误")
                oldCode != null -> st.useSms(u.phone, oldCode)
                else -> throw StubError(400, "请先验证原手机号")
            }
        }
        st.useSms(phone, c.str("code"))
        u.phone = phone
        st.userJson(u)
    }
    delete("auth/me") { c ->
        val u = c.me
        val password = c.str("password")
        val code = c.str("code")
        val username = c.str("username")
        when {
            password != null -> if (!st.checkPassword(u, password)) throw StubError(400, "密码错误")
            code != null -> st.useSms(u.phone ?: throw StubError(400, "未绑定手机号"), code)
            username != null -> if (username != u.username) throw StubError(400, "账号不一致")
            else -> throw StubError(400, "请验证身份后再注销")
        }
        st.deleteUser(u)
        ok()
    }

    get("me/settings") { c -> c.me.settings }
    put("me/settings") { c ->
        c.me.settings = JsonObject(c.me.settings + c.body)
        c.me.settings
    }
    post("me/feedback") { c ->
        val content = c.required("content", "反馈内容")
        val id = st.newId()
        st.feedback += buildJsonObject {
            put("id", id); put("userId", c.me.id); put("content", content); put("contact", c.str("contact")); put("createdAt", st.iso(st.now()))
        }
        buildJsonObject { put("id", id) }
    }
    post("telemetry/heartbeat") { c ->
        st.heartbeats[c.me.id] = st.now()
        ok()
    }
    post("telemetry/study-time") { c ->
        val subjectId = c.required("subjectId", "科目")
        val seconds = (c.int("seconds") ?: 0).coerceIn(0, 6 * 3600)
        val key = "${c.me.id}|$subjectId|${st.today()}"
        st.studySeconds[key] = (st.studySeconds[key] ?: 0) + seconds
        ok()
    }
}
