/*
 * Stores the card's measured pixel height for the drag-step threshold and ignores zero heights, so
 * an earlier measurement stays in place.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.IntSize

/** 记录纸条卡片高度（供拖拽位移折算用）的 `onSizeChanged` */
internal class PaperHeightMeasure(
  private val paperItemHeightPx: MutableFloatState,
) : Function1<IntSize, Unit> {
  override fun invoke(size: IntSize) {
    if (size.height > 0) {
      paperItemHeightPx.floatValue = size.height.toFloat()
    }
  }
}
