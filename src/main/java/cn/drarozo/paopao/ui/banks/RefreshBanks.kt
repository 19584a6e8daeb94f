/*
 * Runs the same bank reload under a separate refreshing flag. A failure's message is stored in the
 * error state, and the flag is cleared either way.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.drarozo.paopao.data.BankDto

internal suspend fun refreshBanks(
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    loggedIn: State<Boolean>,
    banks: MutableState<List<BankDto>>,
) {
    refreshing.value = true
    runCatching { reloadBanks(error, loggedIn, banks) }.onFailure { error.value = it.message }
    refreshing.value = false
}
