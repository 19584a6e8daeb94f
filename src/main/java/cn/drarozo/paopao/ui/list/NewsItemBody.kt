/*
 * Draws the body of one message row: a header with the type tag, an unread dot and the list date,
 * then the title and an optional two-line preview. Read state changes only styling. Unread rows
 * get the blue dot and a primary-colour, semibold title, while read rows get a muted,
 * medium-weight title.
 */
package cn.drarozo.paopao.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.drarozo.paopao.data.MessageDto
import cn.drarozo.paopao.data.PracticeJudge
import cn.drarozo.paopao.ui.components.NewsTypeTag
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary
import cn.drarozo.paopao.ui.util.MessageDates

@Composable
internal fun NewsItemBody(
    msg: MessageDto,
    isRead: Boolean,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // 类型 tag 用消息自带的 category 和 reason
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NewsTypeTag(category = msg.category, reason = msg.reason)
            if (!isRead) {
                Spacer(modifier = Modifier.size(6.dp))
                // The dot has no text, so it carries a content description for screen readers to
                // announce the unread state.
                Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(BrandBlue).semantics { contentDescription = "未读" })
            }
            // The weighted spacer takes all leftover width, which pushes the date to the row's
            // right edge.
            Spacer(modifier = Modifier.weight(1f))
            // If formatListDate returns null, no date text is shown and the header keeps only the
            // tag and dot.
            MessageDates.formatListDate(msg.createdAt)?.let { ts ->
                Text(text = ts, color = TextMuted, fontSize = 13.sp)
            }
        }
        Text(
            text = msg.title,
            color = if (isRead) TextMuted else TextPrimary,
            fontSize = 16.sp,
            fontWeight = if (isRead) FontWeight.Medium else FontWeight.SemiBold,
        )
        // The preview prefers a non-blank summary, else the content with HTML stripped; a null
        // content becomes an empty string, so a summary of "  " with null content leaves preview
        // null and no text is drawn.
        val preview = msg.summary?.takeIf { it.isNotBlank() }
            ?: PracticeJudge.stripHtml(msg.content ?: "").takeIf { it.isNotBlank() }
        preview?.let {
            Text(
                text = it,
                color = TextMuted,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 20.sp,
            )
        }
    }
}
