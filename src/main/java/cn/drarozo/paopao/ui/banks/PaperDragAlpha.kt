/*
 * Graphics-layer block that makes a dragged card slightly translucent (alpha 0.92) and leaves
 * other cards fully opaque.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.ui.graphics.GraphicsLayerScope

/** 纸条拖拽中的半透明 `graphicsLayer { alpha }` */
internal class PaperDragAlpha(
  private val dragging: Boolean,
) : Function1<GraphicsLayerScope, Unit> {
  override fun invoke(graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = if (dragging) 0.92f else 1f
  }
}
