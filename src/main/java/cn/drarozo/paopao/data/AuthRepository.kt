/*
 * Wraps the authentication endpoints of ApiClient and keeps the local session, user settings and
 * continue-practice state in step with their replies. Sign-in and register calls post without an
 * auth header and pass the reply through save, which decodes an AuthSessionDto, stores it and
 * records which login method was used. WeChat, Alipay and QQ logins may answer with needBind and a
 * ticket instead of a session; the caller must then call the matching bind method with that ticket
 * plus a phone and SMS code. Profile, link and unlink calls are authenticated and end by
 * re-reading the user through me().
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AuthRepository(
    private val api: ApiClient,
    private val session: SessionStore,
    private val userSettings: UserSettingsStore,
    private val continuePractice: ContinuePracticeStore,
) {
    suspend fun passwordLogin(username: String, password: String): AuthSessionDto =
        save(
            api.post(
                "auth/login",
                api.obj("username" to username, "password" to password),
                auth = false,
            ),
            method = "password",
        )

    suspend fun passwordRegister(username: String, password: String, realName: String): AuthSessionDto =
        save(
            api.post(
                "auth/register",
                api.obj(
                    "username" to username,
                    "password" to password,
                    "realName" to realName,
                ),
                auth = false,
            ),
            method = "password",
        )

    /**
     * Only asks the server to send a code; the reply is ignored, and scene defaults to "login".
     */
    suspend fun requestPhoneCode(phone: String, scene: String = "login") {
        api.post("auth/sms/code", api.obj("phone" to phone, "scene" to scene), auth = false)
    }

    suspend fun phoneLogin(phone: String, code: String): AuthSessionDto =
        save(
            api.post("auth/phone/login", api.obj("phone" to phone, "code" to code), auth = false),
            method = "sms",
        )

    suspend fun phoneRegister(phone: String, code: String, password: String): AuthSessionDto =
        save(
            api.post(
                "auth/phone/register",
                api.obj("phone" to phone, "code" to code, "password" to password),
                auth = false,
            ),
            method = "sms",
        )

    /**
     * A reset may or may not sign the user in: the session is replaced only when the reply holds
     * both a non-blank token and a user, otherwise the stored session is left as it was.
     */
    suspend fun phoneReset(phone: String, code: String, newPassword: String) {
        saveSessionIfPresent(
            api.post(
                "auth/phone/resetPwd",
                api.obj("phone" to phone, "code" to code, "newPassword" to newPassword),
                auth = false,
            ),
        )
    }

    suspend fun wxAppStatus(): WxAppStatusDto =
        api.json.decodeFromJsonElement(api.get("auth/wx-app", auth = false))

    /**
     * When needBind is true no session is stored and the bindTicket is handed back; a missing
     * bindTicket makes the !! throw. Any other reply is decoded as a session and the last login
     * method is recorded as "wechat".
     */
    suspend fun wxAppLogin(platform: String, code: String): WxAppLoginResult {
        val raw = api.post("auth/wx-app-login", api.obj("platform" to platform, "code" to code), auth = false)
        val obj = raw.jsonObject
        if (obj["needBind"]?.jsonPrimitive?.booleanOrNull == true) {
            val ticket = obj["bindTicket"]!!.jsonPrimitive.content
            return WxAppLoginResult.NeedBind(ticket)
        }
        return WxAppLoginResult.Session(save(raw, method = "wechat"))
    }

    suspend fun wxAppBind(
        platform: String,
        bindTicket: String,
        phone: String,
        code: String,
    ): AuthSessionDto =
        save(
            api.post(
                "auth/wx-app-bind",
                api.obj(
                    "platform" to platform,
                    "bindTicket" to bindTicket,
                    "phone" to phone,
                    "code" to code,
                ),
                auth = false,
            ),
            method = "wechat",
        )

    /**
     * Alipay status is decoded into the same WxAppStatusDto shape as the WeChat status.
     */
    suspend fun alipayStatus(): WxAppStatusDto =
        api.json.decodeFromJsonElement(api.get("auth/alipay", auth = false))

    /**
     * Returns the authInfo string from the prepare reply; the !! throws if the server omits it.
     */
    suspend fun prepareAlipay(): String {
        val result = api.post("auth/alipay/prepare", api.obj(), auth = false).jsonObject
        return result["authInfo"]!!.jsonPrimitive.content
    }

    /**
     * Same needBind branching as wxAppLogin; a direct session records "alipay" as the last method.
     */
    suspend fun alipayLogin(authCode: String): WxAppLoginResult {
        val raw = api.post("auth/alipay-login", api.obj("authCode" to authCode), auth = false)
        if (raw.jsonObject["needBind"]?.jsonPrimitive?.booleanOrNull == true) {
            val ticket = raw.jsonObject["bindTicket"]!!.jsonPrimitive.content
            return WxAppLoginResult.NeedBind(ticket)
        }
        return WxAppLoginResult.Session(save(raw, method = "alipay"))
    }

    suspend fun alipayBind(ticket: String, phone: String, code: String): AuthSessionDto =
        save(
            api.post(
                "auth/alipay-bind",
                api.obj("bindTicket" to ticket, "phone" to phone, "code" to code),
                auth = false,
            ),
            method = "alipay",
        )

    /**
     * Link and unlink calls send the auth header and discard their reply, then call me() so the
     * stored user is re-read from the server.
     */
    suspend fun linkAlipay(code: String) {
        api.post("auth/alipay-link", api.obj("authCode" to code))
        me()
    }

    suspend fun unlinkAlipay() {
        api.post("auth/alipay-unbind", api.obj())
        me()
    }

    suspend fun qqStatus(): QQStatusDto =
        api.json.decodeFromJsonElement(api.get("auth/qq", auth = false))

    /**
     * Same needBind branching as wxAppLogin; a direct session records "qq" as the last method.
     */
    suspend fun qqLogin(accessToken: String): WxAppLoginResult {
        val raw = api.post("auth/qq-login", api.obj("accessToken" to accessToken), auth = false)
        if (raw.jsonObject["needBind"]?.jsonPrimitive?.booleanOrNull == true) {
            val ticket = raw.jsonObject["bindTicket"]!!.jsonPrimitive.content
            return WxAppLoginResult.NeedBind(ticket)
        }
        return WxAppLoginResult.Session(save(raw, method = "qq"))
    }

    suspend fun qqBind(ticket: String, phone: String, code: String): AuthSessionDto =
        save(
            api.post(
                "auth/qq-bind",
                api.obj("bindTicket" to ticket, "phone" to phone, "code" to code),
                auth = false,
            ),
            method = "qq",
        )

    suspend fun linkQQ(accessToken: String) {
        api.post("auth/qq-link", api.obj("accessToken" to accessToken))
        me()
    }

    suspend fun unlinkQQ() {
        api.post("auth/qq-unbind", api.obj())
        me()
    }

    /**
     * The WeChat link and unlink calls always send platform "android", unlike wxAppLogin and
     * wxAppBind, which take the platform from the caller.
     */
    suspend fun linkWechat(code: String) {
        api.post("auth/wx-app-link", api.obj("platform" to "android", "code" to code))
        me()
    }

    suspend fun unlinkWechat() {
        api.post("auth/wx-app-unbind", api.obj("platform" to "android"))
        me()
    }

    /**
     * Shared result of the WeChat, Alipay and QQ logins: either a stored session or a ticket for
     * the bind step.
     */
    sealed interface WxAppLoginResult {
        data class Session(val session: AuthSessionDto) : WxAppLoginResult
        data class NeedBind(val bindTicket: String) : WxAppLoginResult
    }

    /**
     * Goes through saveUser, so the fetched user replaces the stored one only while a token is
     * already held.
     */
    suspend fun me(): AuthUser =
        saveUser(api.get("auth/me"))

    /**
     * The patch reply is ignored; the returned user comes from a fresh me() call.
     */
    suspend fun updateMe(realName: String): AuthUser {
        api.patch("auth/me", api.obj("realName" to realName))
        return me()
    }

    suspend fun uploadAvatar(bytes: ByteArray, fileName: String, mime: String): AuthUser {
        api.postMultipart("auth/avatar", "file", fileName, bytes, mime)
        return me()
    }

    /**
     * Blank oldPassword and code are turned into null before the body is built. If the reply
     * carries a new token and user, they replace the stored session.
     */
    suspend fun changePassword(newPassword: String, oldPassword: String? = null, code: String? = null) {
        saveSessionIfPresent(
            api.post(
                "auth/change-password",
                api.obj(
                    "newPassword" to newPassword,
                    "oldPassword" to oldPassword?.takeIf { it.isNotBlank() },
                    "code" to code?.takeIf { it.isNotBlank() },
                ),
            ),
        )
    }

    suspend fun bindPhone(
        phone: String,
        code: String,
        oldCode: String? = null,
        oldPassword: String? = null,
    ): AuthUser {
        // Blank oldCode and oldPassword become null, as in changePassword.
        val raw = api.post(
            "auth/bind-phone",
            api.obj(
                "phone" to phone,
                "code" to code,
                "oldCode" to oldCode?.takeIf { it.isNotBlank() },
                "oldPassword" to oldPassword?.takeIf { it.isNotBlank() },
            ),
        )
        // The reply is first tried as a token-plus-user session; only when that shape is absent is
        // the whole reply decoded as an AuthUser and stored under the existing token.
        return saveSessionIfPresent(raw) ?: saveUser(raw)
    }

    suspend fun lastLoginMethod(): String? = session.lastLoginMethod()

    /**
     * Purely local: no server call is made, and the three stores are cleared in turn.
     */
    suspend fun logout() {
        session.clearSession()
        userSettings.clearForLogout()
        continuePractice.clear()
    }

    suspend fun deleteAccount(
        password: String? = null,
        code: String? = null,
        username: String? = null,
    ) {
        api.delete(
            "auth/me",
            api.obj(
                "password" to password?.takeIf { it.isNotBlank() },
                "code" to code?.takeIf { it.isNotBlank() },
                "username" to username?.takeIf { it.isNotBlank() },
            ),
        )
        // These run only after api.delete returns; if the request throws, local state is kept.
        session.clear()
        userSettings.clearForLogout()
        continuePractice.clear()
    }

    /**
     * Every caller in this class passes a method, so the last login method is updated on each
     * successful sign-in.
     */
    private suspend fun save(raw: JsonElement, method: String? = null): AuthSessionDto {
        val dto = api.json.decodeFromJsonElement<AuthSessionDto>(raw)
        session.saveSession(dto)
        if (method != null) session.saveLastLogin(method)
        return dto
    }

    /**
     * Keeps the current token and swaps in the new user. If no token is stored (null or blank),
     * nothing is saved but the decoded user is still returned.
     */
    private suspend fun saveUser(raw: JsonElement): AuthUser {
        val user = api.json.decodeFromJsonElement<AuthUser>(raw)
        val token = session.token().orEmpty()
        if (token.isNotBlank()) session.saveSession(AuthSessionDto(token = token, user = user))
        return user
    }

    /**
     * Returns null and saves nothing when the reply is not an object, when token is missing, JSON
     * null or blank, or when user is absent. For example, {"token":"","user":{...}} yields null,
     * so bindPhone falls back to saveUser.
     */
    private suspend fun saveSessionIfPresent(raw: JsonElement): AuthUser? {
        val obj = raw as? JsonObject ?: return null
        val token = obj["token"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } ?: return null
        val userRaw = obj["user"] ?: return null
        val user = api.json.decodeFromJsonElement<AuthUser>(userRaw)
        session.saveSession(AuthSessionDto(token = token, user = user))
        return user
    }
}
