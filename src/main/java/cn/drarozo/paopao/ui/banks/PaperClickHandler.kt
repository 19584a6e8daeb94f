/*
 * Click callback for a paper card that calls onOpenPaper with the paper's id only while no paper
 * is being dragged.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.data.PaperDto

/** 纸条卡片点击：拖拽中忽略，否则打开纸条 */
internal class PaperClickHandler(
  private val onOpenPaper: (String) -> Unit,
  private val p: PaperDto,
  private val draggingPaperId: MutableState<String?>,
) : Function0<Unit> {
  override fun invoke() {
    if (draggingPaperId.value == null) {
      onOpenPaper(p.id)
    }
  }
}
