/*
 * Forwards each newly settled pager page to the view model's goTo, so pages passed mid-scroll are
 * ignored.
 */
package cn.drarozo.paopao.ui.practice

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 仅在稳定后同步 VM.index。
 */
internal suspend fun collectPagerPage(
    pagerState: PagerState,
    viewModel: PracticeViewModel,
) {
    // Repeated values are dropped, so goTo runs once per change.
    snapshotFlow { pagerState.settledPage }
        .distinctUntilChanged()
        .collect { viewModel.goTo(it) }
}
