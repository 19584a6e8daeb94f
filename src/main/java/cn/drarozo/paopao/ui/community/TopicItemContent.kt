package cn.drarozo.paopao.ui.community

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.drarozo.paopao.data.CommunityTopic
import cn.drarozo.paopao.ui.components.PaopaoCard

// One entry of the community topic list: the topic card followed by a small gap.
@Composable
internal fun LazyItemScope.TopicItemContent(
    items: List<CommunityTopic>,
    index: Int,
    onOpen: (CommunityTopic) -> Unit,
) {
    // index must lie within items; an out-of-range index throws IndexOutOfBoundsException instead
    // of skipping the entry.
    val topic = items[index]
    PaopaoCard {
        TopicCardContent(topic) { onOpen(topic) }
    }
    Spacer(Modifier.height(8.dp))
}
