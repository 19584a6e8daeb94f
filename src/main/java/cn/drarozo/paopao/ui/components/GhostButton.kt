/*
 * Draws a brand-blue outlined button whose height, font size, corner radius, padding and spinner
 * size switch together between a compact and a normal set. A loading flag disables the button and
 * replaces the label with a progress spinner, optionally followed by loadingText, so the button
 * can stay in place while work runs.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.CardBorder

@Composable
fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false,
    fullWidth: Boolean = false,
    height: Dp? = null,
    /** 为 true 时描边改为品牌蓝淡化 */
    tintedBorder: Boolean = false,
    loading: Boolean = false,
    loadingText: String? = null
) {
    // An explicit height wins over compact; otherwise compact gives 32dp and the normal size
    // 48dp.
    val buttonHeight = height ?: if (compact) 32.dp else 48.dp
    val fontSize = if (compact) 13.sp else 16.sp
    // Loading blocks clicks even when enabled is true, so a repeated tap cannot fire onClick while
    // work is still running.
    val buttonEnabled = enabled && !loading
    // The fullWidth fill is chained after the caller's modifier, then the 1dp minimum and the
    // chosen height; with neither compact nor height set, this gives a 48dp tall button.
    val m = modifier.then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
        .defaultMinSize(minWidth = 1.dp, minHeight = 1.dp)
        .height(buttonHeight)
    val shape = RoundedCornerShape(if (compact) 8.dp else 12.dp)
    // Vertical padding is zero, leaving the fixed height alone to decide the button's size.
    val contentPadding = PaddingValues(
        horizontal = if (compact) 12.dp else 20.dp,
        vertical = 0.dp
    )
    val btnBorder = BorderStroke(1.dp, if (tintedBorder) BrandBlue.copy(alpha = 0.45f) else CardBorder)
    OutlinedButton(
        onClick = onClick,
        modifier = m,
        enabled = buttonEnabled,
        shape = shape,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = BrandBlue),
        border = btnBorder,
        contentPadding = contentPadding
    ) {
        // While loading, text is never shown; a null or empty loadingText leaves the spinner on
        // its own, without the 8dp gap.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(if (compact) 16.dp else 22.dp),
                color = BrandBlue,
                strokeWidth = 2.dp
            )
            if (!loadingText.isNullOrEmpty()) {
                Spacer(Modifier.width(8.dp))
                Text(text = loadingText, fontSize = fontSize)
            }
        } else {
            Text(text = text, fontSize = fontSize)
        }
    }
}
