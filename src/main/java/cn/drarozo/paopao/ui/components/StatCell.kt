/*
 * Renders one statistic as a centred column, a large bold value above a smaller muted label, with
 * only the value's colour left to the caller.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary

@Composable
fun StatCell(
    value: String,
    label: String,
    valueColor: Color = TextPrimary,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The value defaults to TextPrimary, and callers pass valueColor to highlight a figure,
        // while the label always stays TextMuted.
        Text(text = value, color = valueColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(text = label, color = TextMuted, fontSize = 12.sp)
    }
}
