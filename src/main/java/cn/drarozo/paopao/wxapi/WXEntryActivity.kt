/*
 * Receives WeChat's callback intent, lets the SDK decode it into onReq or onResp, and finishes at
 * once, so the page never stays on screen. The activity keeps no state besides the API handle.
 * Only a successful SendAuth response reaches WxLoginBus.
 */
package cn.drarozo.paopao.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.drarozo.paopao.ui.components.WxLoginBus
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** 微信回调页：授权登录成功时把 SendAuth.Resp 的 code 交给 [WxLoginBus]，随即关闭。 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built from the app id held by WxLoginBus. It must be assigned before handle runs, since
        // api is lateinit.
        api = WXAPIFactory.createWXAPI(this, WxLoginBus.appId, false)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest callback when the activity instance is
        // reused.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        // An intent the SDK does not accept (not from WeChat, bad checksum) just closes the page.
        runCatching { api.handleIntent(intent, this) }
        // Runs whether or not decoding succeeded, so a rejected intent also closes the page.
        finish()
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        // Denied, cancelled and non-auth responses are dropped, so the bus only ever receives
        // login codes.
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            WxLoginBus.emit(resp.code)
        }
    }
}
