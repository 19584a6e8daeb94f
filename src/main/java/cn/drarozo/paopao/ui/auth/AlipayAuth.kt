/*
 * Obtains an Alipay OAuth auth code. authorize checks that the Alipay client is installed, runs
 * the blocking SDK authV2 call on the IO dispatcher inside a cancellable suspension, and passes
 * the result map to parse. parse returns null for status 6001, throws for any status other than
 * 9000, and otherwise decodes the result field into key-value pairs. All of this is bounded by a
 * 120-second timeout.
 */
package cn.drarozo.paopao.ui.auth

import android.app.Activity
import com.alipay.sdk.app.AuthTask
import java.net.URLDecoder
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * 支付宝 OAuth 授权码。
 *
 * 把当前页面作为宿主 Activity 传给支付宝 SDK，由它拉起已安装的支付宝客户端。本类只做两件事：
 *  1. 把服务端给的 authInfo 交给 SDK 发起授权；
 *  2. 解析返回（resultStatus / result / auth_code），转成登录接口可用的 **authCode**。
 */
object AlipayAuth {

    /** 支付宝客户端的包名；未安装时快速失败。 */
    private const val ALIPAY_PACKAGE = "com.eg.android.AlipayGphone"

    /** 拉起支付宝授权 → 解析返回 → authCode。用户取消返回 null；未装支付宝或授权失败抛错由调用方展示。 */
    suspend fun authorize(activity: Activity, authInfo: String): String? {
        // 120s 总超时；SDK 调用放到 IO 线程，避免阻塞主线程。
        return withTimeout(120_000) {
            // getPackageInfo throws when the package is missing; runCatching turns that into a
            // failure, so the SDK is never invoked without the client.
            if (runCatching { activity.packageManager.getPackageInfo(ALIPAY_PACKAGE, 0) }.isFailure) {
                error("")
            }
            suspendCancellableCoroutine { cont ->
                Dispatchers.IO.dispatch(EmptyCoroutineContext, Runnable {
                    try {
                        val result = AuthTask(activity).authV2(authInfo, true)
                        // The isActive check drops a result that arrives after the timeout has
                        // already cancelled the suspension.
                        if (cont.isActive) cont.resume(parse(result))
                    } catch (e: Exception) {
                        if (cont.isActive) cont.resumeWithException(e)
                    }
                })
            }
        }
    }

    /** 解析 SDK 返回：9000 成功 → 抽 auth_code（result_code=200）；6001 用户取消 → null；其余错误 → error。 */
    fun parse(result: Map<String, String>?): String? {
        // A null map gives a null status, which falls into the error branch.
        when (result?.get("resultStatus")) {
            "6001" -> return null
            "9000" -> Unit
            else -> error("")
        }
        // result 拆成键值对，值做 URL 解码。
        val fields = (result?.get("result") ?: "").split(*charArrayOf()).mapNotNull {
            val kv = it.split(*charArrayOf(), limit = 2)
            // limit = 2 keeps any later separator inside the value; pieces without a separator are
            // dropped.
            if (kv.size == 2) kv[0] to URLDecoder.decode(kv[1], "UTF-8") else null
        }.toMap()
        if (fields["result_code"] != "200" || fields["auth_code"].isNullOrBlank()) {
            error("")
        }
        return fields["auth_code"]
    }
}
