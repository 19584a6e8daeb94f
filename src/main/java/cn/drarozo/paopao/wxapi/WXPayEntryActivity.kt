/*
 * Payment counterpart of the login callback page. The SDK decodes WeChat's intent, onResp forwards
 * the error code of pay responses to WxPayBus, and the page finishes immediately.
 */
package cn.drarozo.paopao.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** 微信支付回调页：把 PayResp.errCode 交给 [WxPayBus]，随即关闭；订单状态仍以服务器为准。 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The app id comes from WxPayBus, so it must be stored there before WeChat calls back.
        api = WXAPIFactory.createWXAPI(this, WxPayBus.appId, false)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        // Any exception from handleIntent is swallowed, and finish still runs.
        runCatching { api.handleIntent(intent, this) }
        finish()
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        // Filtered by command type, not by result: success, cancel and failure codes are all
        // forwarded. A null resp fails the check.
        if (resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX) WxPayBus.emit(resp.errCode)
    }
}
