package cn.drarozo.paopao.wxapi

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 微信支付结果总线（单例）：[WXPayEntryActivity] 收到 PayResp 后把 errCode 发到 [results]
 * （0 成功，-2 取消，其它失败），订单页监听。[appId] 由发起支付处记下。
 */
object WxPayBus {
    var appId: String = ""

    private val _results = MutableSharedFlow<Int>(extraBufferCapacity = 8)
    val results: SharedFlow<Int> = _results.asSharedFlow()

    fun emit(errCode: Int) {
        _results.tryEmit(errCode)
    }
}
