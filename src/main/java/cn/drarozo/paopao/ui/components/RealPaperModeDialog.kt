/*
 * Offers two ways to open a paper, practice and exam, in a dialog titled with the paper name. Each
 * card closes the dialog first and then calls its own mode callback. RealPaperModeAction draws
 * each card, and its primary flag picks the fill and text colors.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.TextMuted

@Composable
fun RealPaperModeDialog(
    paperName: String,
    onDismiss: () -> Unit,
    onExam: () -> Unit,
    onPractice: () -> Unit
) {
    PaopaoDialog(title = paperName, onDismiss = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            RealPaperModeAction(
                title = "练习模式",
                desc = "逐题看解析，不计时",
                primary = true
            ) {
                // Dismiss runs before the mode callback, so the dialog is already closed when
                // practice starts. This card is untimed, listed first and styled as primary.
                onDismiss()
                onPractice()
            }
            RealPaperModeAction(
                title = "考试模式",
                desc = "倒计时，交卷后看解析",
                primary = false
            ) {
                // The exam card keeps the same dismiss-then-callback order. It is the timed,
                // countdown mode.
                onDismiss()
                onExam()
            }
        }
    }
}

@Composable
fun RealPaperModeAction(
    title: String,
    desc: String,
    primary: Boolean,
    onClick: () -> Unit
) {
    // Clip comes before background and clickable, so the fill and the touch ripple follow the 10dp
    // corners. Padding comes after clickable, so the padded area is tappable too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (primary) BrandBlue else Color(0xFFEEF3FB))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = title,
            color = if (primary) Color.White else BrandBlue,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        // On the primary card the description is white at 0.82 alpha, a little dimmer than the
        // title.
        Text(
            text = desc,
            color = if (primary) Color.White.copy(alpha = 0.82f) else TextMuted,
            fontSize = 12.sp
        )
    }
}
