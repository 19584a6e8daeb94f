// Stand-in of the QQ Connect SDK (com.tencent.tauth) for running and testing the app here: the real
// SDK is served by no package registry, so this is a plain stand-in of a sign-in service, with only
// the members ui/auth/QQAuth.kt calls.
//
// login() answers the listener at once, without any other app, with
//   {"ret":0, "openid":"<openid>", "access_token":"qqtoken.<openid>", "expires_in":7776000}
// Token format: "qqtoken." followed by the openid. The backend stand-in (stubs.backend) accepts
// exactly this format on auth/qq-login, auth/qq-bind and auth/qq-link and takes the openid as the QQ
// identity. The openid is the system property `paopao.stub.qq.openid` when set, else
// "QQ" + the app id, so one machine signs in as one QQ identity.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.json.JSONObject

class Tencent private constructor(private val appId: String) {
    /** The token of the last sign-in; null before one. */
    var accessToken: String? = null
        private set
    private var expiresAtMs = 0L

    val isSessionValid: Boolean
        get() = !accessToken.isNullOrBlank() && System.currentTimeMillis() < expiresAtMs

    /** Signs in at once and answers [listener] with the token JSON (see the top of this file). */
    fun login(activity: Activity, scope: String, listener: IUiListener): Int {
        val openId = System.getProperty("paopao.stub.qq.openid")?.takeIf { it.isNotBlank() } ?: "QQ$appId"
        val token = "qqtoken.$openId"
        accessToken = token
        expiresAtMs = System.currentTimeMillis() + EXPIRES_IN_S * 1000
        listener.onComplete(
            JSONObject()
                .put("ret", 0)
                .put("openid", openId)
                .put("access_token", token)
                .put("expires_in", EXPIRES_IN_S),
        )
        return 0
    }

    companion object {
        private const val EXPIRES_IN_S = 7_776_000L
        private val instances = HashMap<String, Tencent>()

        @JvmStatic
        fun setIsPermissionGranted(granted: Boolean) {}

        /** One instance per app id, as the SDK keeps it; null for a blank app id. */
        @JvmStatic
        fun createInstance(appId: String, context: Context, authorities: String): Tencent? {
            if (appId.isBlank()) return null
            return synchronized(instances) { instances.getOrPut(appId) { Tencent(appId) } }
        }

        /** login() has already answered, so no activity result belongs to this stand-in. */
        @JvmStatic
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener?): Boolean = false
    }
}
