/*
 * Unsubscribes from the message's category, calling onBack only when that returns true; otherwise
 * the screen stays open.
 */
package cn.drarozo.paopao.ui.list

import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.MessageDto

internal suspend fun unsubscribeThenBack(m: MessageDto, onBack: () -> Unit) {
    if (PaopaoApp.instance.messageReads.unsubscribe(m.category)) {
        onBack()
    }
}
