package cn.drarozo.paopao.ui.components

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 微信登录"通知总线"（单例）：微信回调收到结果后把 code 写入 [resp]，
 * 登录页监听并消费。
 *
 * [appId] 运行期赋值。
 */
object WxLoginBus {
    var appId: String = ""

    private val _resp = MutableStateFlow<String?>(null)

    /** 微信返回的授权 code；null 表示无待消费的结果。 */
    val resp: StateFlow<String?> = _resp

    /**
     * StateFlow drops an equal value, so emitting the same code twice without consume in between
     * notifies collectors only once.
     */
    fun emit(code: String?) {
        _resp.value = code
    }

    /** 消费完置空，避免重复处理。 */
    fun consume() {
        // Resetting to null lets the next code be delivered even if it equals the previous one.
        _resp.value = null
    }
}
