/*
 * Requests focus on the given FocusRequester; callers need a coroutine to invoke it.
 */
package cn.drarozo.paopao.ui.study

import androidx.compose.ui.focus.FocusRequester

internal class GuideSearchFocusRequest(
    private val searchFocus: FocusRequester,
) {
    suspend operator fun invoke() {
        searchFocus.requestFocus()
    }
}
