/*
 * Shows one topic as a CommunityRow that reports the topic's id on click.
 */
package cn.drarozo.paopao.ui.community

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.drarozo.paopao.data.CommunityTopic

@Composable
internal fun ColumnScope.TopicCardContent(topic: CommunityTopic, onOpen: (String) -> Unit) {
    // Keyed on onOpen and topic, so recomposition keeps the same lambda until either changes.
    val onClick = remember(onOpen, topic) { { onOpen(topic.id) } }
    CommunityRow(topic, onClick)
}
