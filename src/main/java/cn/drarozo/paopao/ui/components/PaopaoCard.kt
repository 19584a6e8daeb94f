/*
 * Wraps Material3 Card with a fixed look: white container, zero elevation, a 1dp CardBorder
 * outline and PaopaoShapes.medium. The card always fills the available width, and the content
 * lambda runs inside the card's column scope.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.drarozo.paopao.ui.theme.CardBorder
import cn.drarozo.paopao.ui.theme.PaopaoShapes

@Composable
fun PaopaoCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = CardDefaults.cardColors(containerColor = Color.White)
    val elevation = CardDefaults.cardElevation(
        defaultElevation = 0.dp
    )
    val border = BorderStroke(1.dp, CardBorder)

    // Material3 has a separate Card overload that takes onClick. A non-null onClick makes the
    // whole card clickable. A null one gives a static card with no click handling, and both
    // branches share the same styling values.
    if (onClick != null) {
        Card(
            onClick = onClick,
            modifier = modifier.fillMaxWidth(),
            shape = PaopaoShapes.medium,
            colors = colors,
            elevation = elevation,
            border = border,
            content = content
        )
    } else {
        Card(
            modifier = modifier.fillMaxWidth(),
            shape = PaopaoShapes.medium,
            colors = colors,
            elevation = elevation,
            border = border,
            content = content
        )
    }
}
