/*
 * Ties the view model's snapshot and flush calls to the disposal of the owning composition effect.
 */
package cn.drarozo.paopao.ui.practice

import androidx.compose.runtime.DisposableEffectResult

/**
 * disposable effect 结果：离开时依次保存快照、flush 进度、flush 学习时长。
 */
internal class SnapshotOnDispose(
    private val viewModel: PracticeViewModel,
) : DisposableEffectResult {
    /**
     * dispose cannot suspend, so all three calls run directly.
     */
    override fun dispose() {
        viewModel.saveSnapshot()
        viewModel.flushProgressNow()
        viewModel.flushStudyTime()
    }
}
