/*
 * Gives each SubjectTagKind a foreground and background colour pair and draws tags as rounded
 * chips in those colours. Each chip classifies its own text with SubjectTagKind.of, so callers
 * pass plain strings, and the row spaces chips 6dp apart and can cut the list short.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.TextMuted

val SubjectTagKind.tagForeground: Color
    get() = when (this) {
        SubjectTagKind.HOT -> Color(0xFFA5560F)
        SubjectTagKind.NATURE -> Color(0xFF34567D)
        // LEVEL and MODE share both colours, so their chips look alike.
        SubjectTagKind.LEVEL, SubjectTagKind.MODE -> TextMuted
        SubjectTagKind.OTHER -> BrandBlue
    }

val SubjectTagKind.tagBackground: Color
    get() = when (this) {
        SubjectTagKind.HOT -> Color(0xFFFDE9D3)
        SubjectTagKind.NATURE -> Color(0xFFE9EFF7)
        SubjectTagKind.LEVEL, SubjectTagKind.MODE -> Color(0xFFF0F2F6)
        // OTHER puts brand-coloured text on the brand colour at 10% opacity.
        SubjectTagKind.OTHER -> BrandBlue.copy(alpha = 0.1f)
    }

/** A single rounded tag chip, coloured per its [SubjectTagKind]. */
@Composable
fun SubjectTagChip(tag: String, modifier: Modifier = Modifier) {
    // Unknown text falls to OTHER, so every string still gets a chip; for example "笔试" gets MODE's
    // muted colours.
    val kind = SubjectTagKind.of(tag)
    Text(
        text = tag,
        modifier = modifier
            .background(kind.tagBackground, RoundedCornerShape(5.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = kind.tagForeground,
        fontSize = 10.sp,
        lineHeight = 12.sp,
    )
}

/**
 * A row of tag chips for a subject. [maxShown] caps how many render.
 */
@Composable
fun SubjectTagRow(
    tags: List<String>,
    modifier: Modifier = Modifier,
    maxShown: Int = Int.MAX_VALUE,
) {
    // An empty list emits nothing at all, so the modifier's size or padding is not laid out
    // either.
    if (tags.isEmpty()) return
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the first maxShown tags render, in list order, so five tags with maxShown 2 show
        // the first two; take throws on a negative count.
        tags.take(maxShown).forEach { SubjectTagChip(it) }
    }
}
