/*
 * Keeps one shared ColumnScope composable lambda that draws a muted 13sp notice saying the
 * learning coach needs the subject bought and that trial content includes no reviews.
 */
package cn.drarozo.paopao.ui.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import cn.drarozo.paopao.ui.theme.TextMuted

internal object ReportScreenSingletons {

    internal val coachMemberNotice: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "学习教练为科目会员权益（购买该科目后可用）；体验题库与试刷不含点评。",
            color = TextMuted,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )
    }
}
