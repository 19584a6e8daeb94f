/*
 * Turns a paper card tap into a single state write: the pay flag, the tip text or the picked
 * paper. As a () -> Unit, it can be passed as a click lambda.
 */
package cn.drarozo.paopao.ui.list

import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.data.PaperDto

// 试卷卡片点击：锁定时打开付费弹层；无题时提示；否则选中该试卷
class PaperClickAction(
    private val locked: Boolean,
    private val empty: Boolean,
    private val paper: PaperDto,
    private val payOpen: MutableState<Boolean>,
    private val tip: MutableState<String>,
    private val pickPaper: MutableState<PaperDto?>,
) : () -> Unit {
    override fun invoke() {
        // Locked is checked first, so a locked empty paper opens payment instead of the tip.
        if (locked) {
            payOpen.value = true
            return
        }
        if (empty) {
            tip.value = "该试卷暂无题目，无法开始练习"
            return
        }
        pickPaper.value = paper
    }
}
