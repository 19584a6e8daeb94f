/*
 * Size-change callback that stores a card's measured height in pixels for the drag threshold,
 * ignoring zero heights so the last stored value is kept.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.IntSize

internal class ItemHeightMeasurer(
    private val itemHeightPx: MutableFloatState,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        if (size.height > 0) itemHeightPx.floatValue = size.height.toFloat()
    }
}
