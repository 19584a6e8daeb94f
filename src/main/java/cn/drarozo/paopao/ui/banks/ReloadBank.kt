/*
 * Wraps reloadBank with a loading flag and error capture, so a failure becomes an error message
 * rather than an exception.
 */
package cn.drarozo.paopao.ui.banks

import cn.drarozo.paopao.data.BankDto
import cn.drarozo.paopao.data.PaperDto

internal suspend fun reloadBankWithState(
    bankId: String,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    bank: androidx.compose.runtime.MutableState<BankDto?>,
    papers: androidx.compose.runtime.MutableState<List<PaperDto>>,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    loading.value = true
    runCatching { reloadBank(bankId, bank, papers) }.onFailure {
        error.value = it.message
    }
    // Reached after success or failure, so loading is cleared either way.
    loading.value = false
}
