/*
 * Calls WxLoginBus.consume() when the DisposableEffect returning this result leaves composition or
 * restarts.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.runtime.DisposableEffectResult

import cn.drarozo.paopao.ui.components.WxLoginBus

class WxLoginDisposer : DisposableEffectResult {
    override fun dispose() {
        WxLoginBus.consume()
    }

}
