/*
 * Graphics layer block that draws a card at 0.92 alpha while it is dragged and fully opaque
 * otherwise.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class DraggingAlphaLayer(
    private val dragging: Boolean,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = if (dragging) 0.92f else 1f
    }
}
