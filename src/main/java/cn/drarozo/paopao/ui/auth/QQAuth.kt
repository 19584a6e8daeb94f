/*
 * Runs QQ Connect login through the Tencent SDK and returns the access token through a callback or
 * a suspending call. authorize saves a pending timestamp, creates the SDK instance and stores the
 * listener in a shared field. The host must forward activity results through onActivityResult so
 * the listener fires and clears the mark. If the callback is lost, consumeResumed can later read a
 * valid SDK session while the mark is under fifteen minutes old. All of this state lives in one
 * object, so only one authorization is tracked at a time.
 */
package cn.drarozo.paopao.ui.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONObject

/**
 * QQ 互联授权。
 * 未通过 [setAppId] 配置 appId 时 [isEnabled] 为 false。
 *
 * 拉起授权前落盘待回调标记，之后可由 [consumeResumed] 补领 token。
 */
object QQAuth {

    private const val SCOPE = "get_user_info"
    private const val PREFS = "qq_auth"
    private const val PENDING_KEY = "qq_auth_pending_at"

    /** 待回调标记的有效期（15 分钟）。 */
    private const val PENDING_TTL_MS = 15 * 60 * 1000L

    /**
     * Stays blank until setAppId is called, and every entry point checks it first.
     */
    private var appId: String = ""
    private var listener: IUiListener? = null
    private var prefs: SharedPreferences? = null

    private fun store(context: Context): SharedPreferences =
        prefs ?: context.applicationContext
            .getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
            .also { prefs = it }

    /**
     * FileProvider authority passed to createInstance; for example, package x.y gives
     * x.y.fileprovider.
     */
    private fun authorities(context: Context): String =
        "${context.packageName}.fileprovider"

    fun setAppId(id: String) {
        appId = id
    }

    fun isEnabled(): Boolean = appId.isNotBlank()

    /** 拉起 QQ 授权，经 onResult 返回 access_token（失败为 null）；未能发起时返回 false。 */
    fun authorize(activity: Activity, onResult: (String?) -> Unit): Boolean {
        if (appId.isBlank()) return false
        // 向 SDK 声明权限已授予
        runCatching { Tencent.setIsPermissionGranted(true) }
        val tencent = runCatching {
            Tencent.createInstance(appId, activity.applicationContext, authorities(activity))
        }.getOrNull() ?: return false
        val appCtx = activity.applicationContext
        // 跳转授权前落盘标记，供 consumeResumed 补领
        markPending(appCtx)
        val cb = object : IUiListener {
            override fun onComplete(response: Any?) {
                clearPending(appCtx)
                // Uses the token from a successful JSON response first. If ret is non-zero or the
                // field is blank, it falls back to the instance's own accessToken, otherwise it
                // returns null.
                val token = tokenFrom(response) ?: tencent.accessToken?.takeIf { it.isNotBlank() }
                onResult(token)
            }

            override fun onError(e: UiError) {
                clearPending(appCtx)
                onResult(null)
            }

            override fun onCancel() {
                clearPending(appCtx)
                onResult(null)
            }

            override fun onWarning(code: Int) {}
        }
        // Kept in a field because onActivityResult runs later, when only this object can reach the
        // listener.
        listener = cb
        return runCatching {
            tencent.login(activity, SCOPE, cb)
            true
        }.getOrElse {
            // 登录未能发起，撤销标记
            clearPending(appCtx)
            listener = null
            false
        }
    }

    /** 授权 Activity 返回时由宿主转发，驱动腾讯 SDK 回调。 */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false without calling the SDK when no authorization is in progress or after
        // forgetListener.
        val cb = listener ?: return false
        return runCatching {
            Tencent.onActivityResultData(requestCode, resultCode, data, cb)
        }.getOrDefault(false)
    }

    /** 放弃本次授权回调。 */
    fun forgetListener() {
        listener = null
    }

    /** 挂起直到拿到 access_token；失败、取消或未能发起时为 null。 */
    suspend fun authorizeAwait(activity: Activity): String? = suspendCancellableCoroutine { cont ->
        val started = authorize(activity, onResult = { token ->
            if (cont.isActive) cont.resume(token)
        })
        // When authorize returns false, onResult is never called, so resuming here keeps the
        // coroutine from suspending forever.
        if (!started && cont.isActive) cont.resume(null)
    }

    /** 由宿主补领一次待回调 token；无待回调、已超时或失败均返回 null。 */
    fun consumeResumed(context: Context): String? {
        if (appId.isBlank() || !hasPending(context)) return null
        val token = runCatching {
            Tencent.setIsPermissionGranted(true)
            Tencent.createInstance(appId, context.applicationContext, authorities(context))
        }.getOrNull() ?: return null
        // If the session is invalid or the token is blank, the mark stays, so a later call within
        // the time limit can try again.
        if (!token.isSessionValid) return null
        val access = token.accessToken?.takeIf { it.isNotBlank() } ?: return null
        clearPending(context)
        return access
    }

    private fun tokenFrom(response: Any?): String? {
        val json = response as? JSONObject ?: return null
        if (json.optInt("ret", 0) != 0) return null
        return json.optString("access_token").takeIf { it.isNotBlank() }
    }

    private fun markPending(context: Context) {
        store(context).edit().putLong(PENDING_KEY, System.currentTimeMillis()).apply()
    }

    private fun markPending() {
        prefs?.edit()?.putLong(PENDING_KEY, System.currentTimeMillis())?.apply()
    }

    private fun hasPending(context: Context): Boolean {
        val at = store(context).getLong(PENDING_KEY, 0L)
        // A missing key reads as 0, which counts as no mark. A mark set 16 minutes ago is past
        // 900000 ms and is ignored.
        return at > 0L && System.currentTimeMillis() - at < PENDING_TTL_MS
    }

    private fun clearPending(context: Context) {
        store(context).edit().remove(PENDING_KEY).apply()
    }

    private fun clearPending() {
        prefs?.edit()?.remove(PENDING_KEY)?.apply()
    }
}
