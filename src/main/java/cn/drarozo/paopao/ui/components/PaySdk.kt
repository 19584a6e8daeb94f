/*
 * Passes server-signed payment parameters to the Alipay and WeChat SDKs. findActivity supplies the
 * Activity that invokeAlipayPay needs.
 */
package cn.drarozo.paopao.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import cn.drarozo.paopao.data.WechatAppParamsDto
import cn.drarozo.paopao.wxapi.WxPayBus

import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 极简支付调用：把服务器返回的、已签好名的参数传给支付宝/微信 SDK 拉起付款。
 * 不在客户端签任何东西。
 *
 * 支付宝结果经返回值交给调用方校验；
 * 微信的 AppID 记入 [WxPayBus]，这里只返回请求是否发出。
 */

/** 支付宝：阻塞调用放 IO 线程，返回同步结果；出错时返回 null。 */
suspend fun invokeAlipayPay(activity: Activity, orderStr: String): Map<String, String>? =
    withContext(Dispatchers.IO) {
        // runCatching turns any SDK exception into null, so a failure looks the same as an absent
        // result.
        runCatching { PayTask(activity).payV2(orderStr, true) }.getOrNull()
    }

/** 微信：拉起微信支付，返回是否成功发出请求；出错时返回 false。 */
fun invokeWechatPay(context: Context, wx: WechatAppParamsDto): Boolean = runCatching {
    val api = WXAPIFactory.createWXAPI(context, wx.appId, true)
    // The app id is stored before sendReq, so it is already set when the request leaves.
    WxPayBus.appId = wx.appId
    api.registerApp(wx.appId)
    val req = PayReq().apply {
        appId = wx.appId
        partnerId = wx.partnerId
        prepayId = wx.prepayId
        packageValue = wx.packageValue
        nonceStr = wx.nonceStr
        timeStamp = wx.timeStamp
        sign = wx.sign
    }
    // The Boolean from sendReq becomes the result, and any earlier throw gives false instead.
    api.sendReq(req)
}.getOrDefault(false)

/** 从 Context 向上找到宿主 Activity（支付 SDK 需要它来跳转/接收回调）。 */
fun Context.findActivity(): Activity? {
    var ctx: Context? = this
    // The loop follows baseContext until it reaches an Activity. A Context that is not a
    // ContextWrapper ends the loop with null.
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
