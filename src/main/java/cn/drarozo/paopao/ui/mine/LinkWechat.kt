/*
 * Starts binding a WeChat account. It first checks that the server reports WeChat binding as
 * enabled, then resets WxLoginBus and stores the app id there. It registers the app with the
 * WeChat SDK and sends an auth request. The result arrives outside this function, so on success
 * wechatBusy and waitingWechat stay true. Only a failure resets both flags and sets the error.
 */
package cn.drarozo.paopao.ui.mine

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.ui.components.WxLoginBus
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.UUID

internal suspend fun linkWechat(
    wechatBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    waitingWechat: MutableState<Boolean>,
) {
    wechatBusy.value = true
    error.value = null
    runCatching {
        val status = PaopaoApp.instance.auth.wxAppStatus()
        check(status.enabled) { "微信绑定暂不可用" }
        WxLoginBus.consume()
        WxLoginBus.appId = status.appid
        val api = WXAPIFactory.createWXAPI(context, status.appid, true)
        api.registerApp(status.appid)
        waitingWechat.value = true
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = UUID.randomUUID().toString()
        }
        check(api.sendReq(req)) { "调起微信失败，请确认已安装微信" }
    }.onFailure {
        error.value = it.message
        waitingWechat.value = false
        wechatBusy.value = false
    }
}
