/*
 * Shows the message at the given index as a clickable card whose body depends on whether the
 * message is read.
 */
package cn.drarozo.paopao.ui.list

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.drarozo.paopao.data.MessageDto
import cn.drarozo.paopao.data.isRead
import cn.drarozo.paopao.ui.components.PaopaoCard

@Composable
fun NewsItemContent(
    items: List<MessageDto>,
    onOpen: (String) -> Unit,
    index: Int,
) {
    run {
        val dto = items[index]
        val read = dto.isRead()
        // Keyed on both the callback and the message, so a new onOpen or a different item rebuilds
        // the click lambda.
        val open = remember(onOpen, dto) { { openMessage(onOpen, dto) } }

        PaopaoCard(onClick = open) {
            NewsItemBody(dto, read)
        }
    }
}
