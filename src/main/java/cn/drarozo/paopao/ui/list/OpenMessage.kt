/*
 * Opens a message by passing only its id to the given callback.
 */
package cn.drarozo.paopao.ui.list

import cn.drarozo.paopao.data.MessageDto

internal fun openMessage(
    onOpen: (String) -> Unit,
    msg: MessageDto,
) {
    onOpen(msg.id)
}
