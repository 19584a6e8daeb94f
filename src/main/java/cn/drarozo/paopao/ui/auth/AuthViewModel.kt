/*
 * Drives the login and registration screen by turning user actions into AuthRepository calls and
 * folding each outcome into one AuthUiState exposed as a StateFlow. Most actions follow the same
 * shape: set busy and clear the old error, await the repository inside viewModelScope, then clear
 * busy and set loggedIn, a tip, a bind ticket or a readable error. Alipay, WeChat and QQ logins
 * may answer NeedBind, which stores a ticket for that provider, and the matching bind call does
 * nothing until such a ticket exists. The load status methods switch a provider's entry on only
 * when the backend reply succeeds.
 */
package cn.drarozo.paopao.ui.auth

import android.app.Activity
import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.AuthRepository

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 登录 / 注册页的 ViewModel。
 *
 * 所有网络调用走 [AuthRepository]。
 *
 * @param app 用于取出全局单例 [PaopaoApp] / [AuthRepository]。
 */
class AuthViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast throws if the Application is not PaopaoApp, so this ViewModel only works inside
     * that app.
     */
    private val auth = (app as PaopaoApp).auth

    /**
     * Private source of all screen state; every write goes through update, which applies each copy
     * atomically so concurrent coroutines do not overwrite each other's fields.
     */
    private val _ui = MutableStateFlow(AuthUiState())

    /** 对外只读的 UI 状态流。 */
    val ui: StateFlow<AuthUiState> = _ui.asStateFlow()

    init {
        // 异步恢复"上次登录方式"，驱动登录页入口排序。
        // 用 runCatching 兜住任何异常，不拖累登录流程。
        viewModelScope.launch {
            // An exception and a null result both leave lastLoginMethod at its default.
            val method = runCatching { auth.lastLoginMethod() }.getOrNull()
            if (method != null) _ui.update { it.copy(lastLoginMethod = method) }
        }
    }

    /** 切换页面 / 登录模式（密码 / 验证码）时清掉一次性的错误与提示。 */
    fun clearFeedback() {
        // loggedIn is reset too, so a true left by an earlier action does not carry into the next
        // mode.
        _ui.update { it.copy(error = null, tip = null, loggedIn = false) }
    }

    // ---- 支付宝登录 ----

    /**
     * 读取支付宝登录开关。由登录页首次进入时调用一次
     * （镜像 [loadWxStatus]）：后端开启支付宝登录才显示入口。
     */
    fun loadAlipayStatus(): Job = viewModelScope.launch {
        // Only a successful reply writes alipayEnabled; any failure keeps the default.
        runCatching { auth.alipayStatus() }.onSuccess { status ->
            _ui.update { it.copy(alipayEnabled = status.enabled) }
        }
        // status 失败（未启用/离线）保持默认 off：入口不显示是安全降级。
    }

    /**
     * 支付宝登录：取后端 orderStr → [AlipayAuth.authorize]（授权 SDK）
     * → 把 auth_code 交后端。已绑定 → loggedIn；未绑定 → 记下 bindTicket。
     * 授权超时只提示重试。
     *
     * 忙时忽略；`finally` 总把 busy 复位为 false，不永久卡死转菊花。
     */
    fun alipayLogin(activity: Activity): Job = viewModelScope.launch {
        // Busy is read before it is set, so a second tap while a login is running is dropped.
        if (_ui.value.busy) return@launch
        _ui.update { it.copy(busy = true, error = null) }
        // The TimeoutCancellationException catch must come before the CancellationException catch
        // because it is a subclass; in the other order a timeout would be rethrown instead of
        // shown to the user.
        try {
            val orderStr = auth.prepareAlipay()
            // A null auth code returns quietly without setting an error, and the finally block
            // still clears busy.
            val authCode = AlipayAuth.authorize(activity, orderStr) ?: return@launch
            // Alipay reuses the WxAppLoginResult type: Session logs in and drops any old ticket,
            // while NeedBind stores the ticket that alipayBind later reads.
            when (val result = auth.alipayLogin(authCode)) {
                is AuthRepository.WxAppLoginResult.Session ->
                    _ui.update { it.copy(loggedIn = true, alipayBindTicket = null) }
                is AuthRepository.WxAppLoginResult.NeedBind ->
                    _ui.update { it.copy(alipayBindTicket = result.bindTicket) }
            }
        } catch (e: TimeoutCancellationException) {
            // 授权闭环未按时返回：用户可见超时并重试。
            _ui.update { it.copy(error = "支付宝授权超时，请重试") }
        } catch (e: CancellationException) {
            // 结构化取消必须原样上抛，不当业务错误吞掉。
            throw e
        } catch (e: Exception) {
            // An IOException gets the shared network message; any other exception shows its own
            // message, or the Alipay fallback text if it has none.
            _ui.update { it.copy(error = friendlyError(e, "支付宝登录失败")) }
        } finally {
            // 无论走哪条路径/被取消，都复位 busy，避免永久转菊花。
            _ui.update { it.copy(busy = false) }
        }
    }

    /**
     * 支付宝"绑定手机号"步骤提交：用服务端返回的 bindTicket + 手机号 + 短信码
     * 完成安全确认并换 session。成功 → loggedIn；失败 →
     * friendlyError 提示、面板保留可重试（对齐 wxAppBind）。
     */
    fun alipayBind(phone: String, code: String): Job = viewModelScope.launch {
        // With no stored ticket, because none was issued or it was dismissed, the call is a no-op.
        val ticket = _ui.value.alipayBindTicket ?: return@launch
        _ui.update { it.copy(busy = true, error = null) }
        // On failure the ticket stays in state, so the panel remains open and the user can retry
        // with a new code.
        runCatching { auth.alipayBind(ticket, phone, code) }
            .onSuccess {
                _ui.update { it.copy(busy = false, loggedIn = true, alipayBindTicket = null) }
            }
            .onFailure { e ->
                _ui.update { it.copy(busy = false, error = friendlyError(e, "绑定失败")) }
            }
    }

    /** 关闭支付宝绑定手机面板，丢弃 bindTicket，顺手清陈旧错误。 */
    fun dismissAlipayBind() {
        // Also clears error so that a failure from the bind panel does not linger on the login
        // page.
        _ui.update { it.copy(alipayBindTicket = null, error = null) }
    }

    // ---- 微信 Android 原生登录（wx_app）----

    /**
     * 读取微信开关 + appid。由登录页首次进入时调用一次：后端未开（关闭 /
     * 未配）则入口不显示。
     */
    fun loadWxStatus() {
        viewModelScope.launch {
            // wxEnabled and wxAppId are written together and only on success; otherwise both keep
            // their defaults.
            runCatching { auth.wxAppStatus() }.onSuccess { status ->
                _ui.update { it.copy(wxEnabled = status.enabled, wxAppId = status.appid) }
            }
            // status 失败（未启用/离线）保持默认 off：入口不显示是安全降级。
        }
    }

    /**
     * 微信回调的 code → 后端换 session（带 platform=android）。
     * 已绑定 → loggedIn；未绑定 → 记下 bindTicket，登录页切到"绑定手机"步骤。
     */
    fun wxAppLogin(code: String): Job = viewModelScope.launch {
        _ui.update { it.copy(busy = true, error = null) }
        // Passes the platform value "android", which wxAppBind also sends with the ticket.
        runCatching { auth.wxAppLogin("android", code) }
            .onSuccess { r ->
                when (r) {
                    is AuthRepository.WxAppLoginResult.Session ->
                        _ui.update { it.copy(busy = false, loggedIn = true, wxBindTicket = null) }
                    is AuthRepository.WxAppLoginResult.NeedBind ->
                        _ui.update { it.copy(busy = false, wxBindTicket = r.bindTicket) }
                }
            }
            .onFailure { e ->
                _ui.update { it.copy(busy = false, error = friendlyError(e, "微信登录失败")) }
            }
    }

    /** 绑定手机号：用 bindTicket + 手机号 + 短信码完成安全确认并换 session。 */
    fun wxAppBind(phone: String, code: String): Job = viewModelScope.launch {
        // Returns at once unless wxAppLogin has stored a ticket.
        val ticket = _ui.value.wxBindTicket ?: return@launch
        _ui.update { it.copy(busy = true, error = null) }
        runCatching { auth.wxAppBind("android", ticket, phone, code) }
            .onSuccess {
                // Success clears the ticket, which closes the bind step; on failure the ticket is
                // kept for a retry.
                _ui.update { it.copy(busy = false, loggedIn = true, wxBindTicket = null) }
            }
            .onFailure { e ->
                _ui.update { it.copy(busy = false, error = friendlyError(e, "绑定失败")) }
            }
    }

    /** 关闭绑定手机面板。 */
    fun dismissWxBind() {
        _ui.update { it.copy(wxBindTicket = null) }
    }

    // ---- QQ 登录 ----

    /**
     * 读取 QQ 登录开关 + appId。由登录页首次进入时调用一次（镜像
     * [loadWxStatus]）：后端开启才显示入口。同时把 appId 灌进
     * [QQAuth]，供 SDK 授权用。
     */
    fun loadQQStatus() {
        viewModelScope.launch {
            runCatching { auth.qqStatus() }.onSuccess { status ->
                QQAuth.setAppId(status.appId)
                _ui.update { it.copy(qqEnabled = status.enabled, qqAppId = status.appId) }
            }
            // status 失败（未启用/离线）保持默认 off：入口不显示是安全降级。
        }
    }

    /**
     * QQ 拿到的 access_token → 后端换 session。已绑定 → loggedIn；
     * 未绑定 → 记下 bindTicket，登录页切到"绑定手机"步骤。
     */
    fun qqLogin(accessToken: String): Job = viewModelScope.launch {
        _ui.update { it.copy(busy = true, error = null) }
        // Handles Session and NeedBind the same way as wxAppLogin, but writes qqBindTicket.
        runCatching { auth.qqLogin(accessToken) }
            .onSuccess { r ->
                when (r) {
                    is AuthRepository.WxAppLoginResult.Session ->
                        _ui.update { it.copy(busy = false, loggedIn = true, qqBindTicket = null) }
                    is AuthRepository.WxAppLoginResult.NeedBind ->
                        _ui.update { it.copy(busy = false, qqBindTicket = r.bindTicket) }
                }
            }
            .onFailure { e ->
                _ui.update { it.copy(busy = false, error = friendlyError(e, "QQ 登录失败")) }
            }
    }

    /** 绑定手机号：用 bindTicket + 手机号 + 短信码完成安全确认并换 session。 */
    fun qqBind(phone: String, code: String): Job = viewModelScope.launch {
        // No ticket from qqLogin means nothing is sent.
        val ticket = _ui.value.qqBindTicket ?: return@launch
        _ui.update { it.copy(busy = true, error = null) }
        runCatching { auth.qqBind(ticket, phone, code) }
            .onSuccess {
                _ui.update { it.copy(busy = false, loggedIn = true, qqBindTicket = null) }
            }
            .onFailure { e ->
                _ui.update { it.copy(busy = false, error = friendlyError(e, "绑定失败")) }
            }
    }

    /** 关闭 QQ 绑定手机面板（回到登录态），顺手清掉上一步残留的错误提示。 */
    fun dismissQQBind() {
        _ui.update { it.copy(qqBindTicket = null, error = null) }
    }

    // ---- 账号密码登录 ----

    fun passwordLogin(username: String, password: String) = runAuth {
        auth.passwordLogin(username, password)
    }

    // ---- 验证码登录 / 注册 / 找回密码 ----

    fun phoneLogin(phone: String, code: String) = runAuth {
        auth.phoneLogin(phone, code)
    }

    fun passwordRegister(username: String, password: String, realName: String?) = runAuth {
        // realName is optional; orEmpty turns null into an empty string so the repository always
        // receives a String.
        auth.passwordRegister(username, password, realName.orEmpty())
    }

    fun phoneRegister(phone: String, code: String, password: String) = runAuth {
        auth.phoneRegister(phone, code, password)
    }

    /**
     * Through runAuth, a successful reset sets loggedIn to true as well as showing the tip.
     */
    fun phoneReset(phone: String, code: String, password: String) = runAuth(
        successTip = "密码已重置，请登录",
    ) { auth.phoneReset(phone, code, password) }

    /**
     * 发短信验证码。登录 / 注册 / 重置密码都用同一接口，由 scene 区分。
     * 忙时忽略，防连点。
     */
    fun requestPhoneCode(phone: String, scene: String = "login") = runSide(
        successTip = "验证码已发送",
    ) { auth.requestPhoneCode(phone, scene) }

    /**
     * 执行一个直接换 session 的认证动作（登录 / 验证码登录 / 注册 / 重置）。
     * 开始前置 busy 并清空上次的错误与提示；成功置 [AuthUiState.loggedIn]，
     * 失败把错误转成可读中文写进 [AuthUiState.error]（不闪退）。
     * 忙时忽略，防止按钮被连点造成重复提交。
     */
    private fun runAuth(successTip: String? = null, block: suspend () -> Unit) {
        // The busy check runs when the method is called, before the coroutine starts; busy itself
        // is set inside the coroutine.
        if (_ui.value.busy) return
        viewModelScope.launch {
            // Clearing loggedIn first means every success is seen as a change from false to true.
            _ui.update { it.copy(busy = true, error = null, tip = null, loggedIn = false) }
            runCatching { block() }
                .onSuccess {
                    // successTip is null for every caller except phoneReset, so other successes
                    // clear any earlier tip.
                    _ui.update { it.copy(busy = false, tip = successTip, loggedIn = true) }
                }
                .onFailure { e ->
                    _ui.update { it.copy(busy = false, error = friendlyError(e, "操作失败")) }
                }
        }
    }

    /** 执行一个仅发信、不登录的动作（发验证码）：成功给提示，不置 loggedIn。 */
    private fun runSide(successTip: String? = null, block: suspend () -> Unit) {
        if (_ui.value.busy) return
        viewModelScope.launch {
            // loggedIn is never touched here, so sending a code leaves the login state as it was.
            _ui.update { it.copy(busy = true, error = null, tip = null) }
            runCatching { block() }
                .onSuccess { _ui.update { it.copy(busy = false, tip = successTip) } }
                .onFailure { e ->
                    _ui.update { it.copy(busy = false, error = friendlyError(e, "发送失败")) }
                }
        }
    }

    /**
     * 把异常转成可读文案。网络（IO）类给统一提示；其余直接透传异常消息，
     * 没有则用场景兜底文案。
     */
    private fun friendlyError(e: Throwable, fallback: String): String = when (e) {
        is IOException -> "网络连接失败，请检查网络后重试"
        else -> e.message ?: fallback
    }
}
