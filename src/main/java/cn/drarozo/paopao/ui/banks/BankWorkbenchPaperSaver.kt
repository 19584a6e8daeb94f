/*
 * Creates a paper in the bank from the form fields, then hides the create form, clears it, reloads
 * the bank and opens the new paper, with a snackbar on failure.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.BankDto
import cn.drarozo.paopao.data.PaperDto

internal suspend fun bankWorkbenchPaperSaver(
    paperSaving: MutableState<Boolean>,
    paperName: MutableState<String>,
    paperFormType: MutableState<String>,
    paperDuration: MutableState<Int>,
    bankId: String,
    onOpenPaper: (String) -> Unit,
    showCreate: MutableState<Boolean>,
    bank: MutableState<BankDto?>,
    papers: MutableState<List<PaperDto>>,
    snack: SnackbarHostState,
) {
    paperSaving.value = true
    val name = paperName.value.trim()
    val type = paperFormType.value
    // Duration is sent only for types that paperShowDuration accepts, clamped to 1..600, so 0
    // becomes 1 and 900 becomes 600.
    val duration = if (paperShowDuration(type)) paperDuration.value.coerceIn(1, 600) else null
    // A throw at any step skips the later ones, so the paper opens only after every earlier step
    // succeeds.
    runCatching {
        val created = PaopaoApp.instance.banks.createPaper(bankId, name, type, duration)
        showCreate.value = false
        resetPaperForm(paperName, paperDuration, paperFormType)
        reloadBank(bankId, bank, papers)
        onOpenPaper(created.id)
    }.onFailure { snack.showSnackbar(it.message ?: "保存失败") }
    paperSaving.value = false
}
