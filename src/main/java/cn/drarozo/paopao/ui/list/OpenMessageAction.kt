package cn.drarozo.paopao.ui.list

import cn.drarozo.paopao.data.MessageDto

private fun OpenMessageAction(
    onOpen: (String) -> Unit,
    msg: MessageDto,
) {
    onOpen(msg.id)
}
