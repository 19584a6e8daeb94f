/*
 * Handles a tap on a paper row, testing locked before empty in the same order as the row itself. A
 * locked paper clears payForCreate and sets payOpen. An empty paper sets a tip message. Any other
 * paper is stored in pickPaper.
 */
package cn.drarozo.paopao.ui.list

import androidx.compose.runtime.MutableState

import cn.drarozo.paopao.data.PaperDto

private class PaperTapAction(
    private val locked: Boolean,
    private val empty: Boolean,
    private val paper: PaperDto,
    private val payForCreate: MutableState<Boolean>,
    private val payOpen: MutableState<Boolean>,
    private val tip: MutableState<String>,
    private val pickPaper: MutableState<PaperDto?>,
) : () -> Unit {
    override fun invoke() {
        if (locked) {
            // payForCreate is cleared before payOpen is set, so this path never leaves the create
            // flag on.
            payForCreate.value = false
            payOpen.value = true
        } else if (empty) {
            tip.value = "该试卷暂无题目，无法开始练习"
        } else {
            pickPaper.value = paper
        }
    }
}
