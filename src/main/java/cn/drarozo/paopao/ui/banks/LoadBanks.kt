/*
 * Reloads banks while the loading flag is set. Any thrown error's message goes into the error
 * state instead of propagating, so the flag is always cleared.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.drarozo.paopao.data.BankDto

internal suspend fun loadBanks(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    loggedIn: State<Boolean>,
    banks: MutableState<List<BankDto>>,
) {
    loading.value = true
    runCatching { reloadBanks(error, loggedIn, banks) }.onFailure { error.value = it.message }
    loading.value = false
}
