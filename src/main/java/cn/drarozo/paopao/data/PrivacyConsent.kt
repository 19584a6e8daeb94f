/*
 * Stores the privacy-policy agreement as one SharedPreferences boolean, read on every call and
 * false until set; setAgreed records agreement unless given false.
 */
package cn.drarozo.paopao.data

import android.content.Context

/** 隐私政策同意状态，本机 SharedPreferences。 */
object PrivacyConsent {
    private const val PREFS = "paopao_privacy_v1"
    private const val KEY_AGREED = "agreed"

    fun isAgreed(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AGREED, false)

    fun setAgreed(context: Context, agreed: Boolean = true) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AGREED, agreed).apply()
    }
}
