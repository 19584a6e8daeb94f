/*
 * Holds two composable slot lambdas in one object, so their references stay the same across
 * recompositions. One fills a RowScope, such as a button's content, with an icon and a label. The
 * other fills a ColumnScope with a padded inner Column holding a bold title and then the NOTICES
 * entries.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary

internal object VipCenterScreenSingletons {
    // Content of the check-in calendar button
    val checkinCalendarButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.CalendarMonth,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Color.White
        )
        Spacer(Modifier.width(4.dp))
        Text("\u6253\u5361\u65e5\u5386", color = Color.White, fontSize = 12.sp)
    }

    // Purchase notice card content
    val purchaseNoticeContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                "\u8d2d\u4e70\u987b\u77e5",
                color = TextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Emits one Text per NOTICES entry, in iteration order; an empty NOTICES leaves only
            // the title.
            for (notice in NOTICES) {
                // A lineHeight of 18.sp on 11.sp text adds 7.sp of leading to each wrapped line.
                Text(notice, color = TextMuted, fontSize = 11.sp, lineHeight = 18.sp)
            }
        }
    }
}
