/*
 * Draws a small tappable badge that appears only when the build flag TEST_ENV is true; it shows a
 * bold title and, once tapped, label and value rows for four build-config strings. TestEnvBadge
 * owns the expanded toggle in remembered state, and EnvRow draws each row using the colour
 * constants declared below.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.drarozo.paopao.BuildConfig

@Composable
fun TestEnvBadge(modifier: Modifier = Modifier) {
    // Only shown in test-environment builds.
    if (!BuildConfig.TEST_ENV) return
    // Starts collapsed; remember keeps the toggle across recompositions, but it resets to
    // collapsed if the badge leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // Modifier order matters here: the outer padding stays outside the rounded shape; clip comes
    // before background so the fill gets rounded corners; the border reuses the same 8dp shape so
    // its corners match; and clickable precedes the inner padding, so taps on the padding also
    // toggle.
    Box(
        modifier = modifier
            .padding(4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(BadgeLightGreen)
            .border(1.dp, BadgeGreen, RoundedCornerShape(8.dp))
            .clickable { expanded = !expanded }
            .padding(horizontal = 8.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column {
            Text(
                text = "测试环境",
                color = BadgeGreen,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
            // Each tap flips expanded and recomposes this branch; the Spacer separates the title
            // from the rows only while they are shown.
            if (expanded) {
                Spacer(Modifier.height(4.dp))
                EnvRow("MODE", BuildConfig.MODE)
                EnvRow("PROXY", BuildConfig.PROXY)
                EnvRow("UID", BuildConfig.UID)
                EnvRow("ACCOUNTS", BuildConfig.ACCOUNTS)
            }
        }
    }
}

/**
 * Internal rather than private, so code elsewhere in the module can use this colour; the other two
 * stay file-local.
 */
internal val BadgeGreen = Color(0xFF16A34A)
private val BadgeLightGreen = Color(0xFFDCFCE7)
private val DeepGreen = Color(0xFF14532D)

@Composable
internal fun EnvRow(label: String, value: String) {
    Row(
        modifier = Modifier.padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            color = BadgeGreen,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(end = 8.dp),
        )
        // weight(1f) gives the value all the row width left after the label and its 8dp gap, so a
        // long value wraps within that column instead of pushing the label aside.
        Text(
            text = value,
            color = DeepGreen,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.weight(1f),
        )
    }
}
