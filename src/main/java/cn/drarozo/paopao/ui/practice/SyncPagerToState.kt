/*
 * Animates the pager to the state's index when the two disagree.
 */
package cn.drarozo.paopao.ui.practice

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State

/** 让外部对 uiState.index 的改动反映到 Pager；settledPage 已是目标页时不滚动。 */
internal suspend fun syncPagerToState(
    pagerState: PagerState,
    uiState: State<PracticeUiState>,
) {
    // For example, settled page 3 with index 5 scrolls to 5, while index 3 does nothing.
    if (pagerState.settledPage != uiState.value.index) {
        pagerState.animateScrollToPage(uiState.value.index)
    }
}
