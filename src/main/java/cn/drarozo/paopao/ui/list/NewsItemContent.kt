package cn.drarozo.paopao.ui.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.drarozo.paopao.data.MessageDto
import cn.drarozo.paopao.ui.components.PaopaoCard

/**
 * Item content lambda for a lazy list of news messages; index must be within items, or
 * items[index] throws.
 */
class NewsItemContent(
    private val items: List<MessageDto>,
    private val onOpen: (MessageDto) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val dto = items[index]
        val read = dto.isRead()
        // Keyed on onOpen and dto so a recycled slot with a different message gets a fresh click
        // action.
        val open = remember(onOpen, dto) { NewsOpenAction(onOpen, dto) }

        PaopaoCard(onClick = open) {
            NewsCardContent(dto, read)
        }
    }
}
