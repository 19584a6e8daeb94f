/*
 * Creates a bank through PaopaoApp.instance.banks and updates the Compose state that the caller
 * passes in. It raises the creating flag first. On success it closes the create dialog, clears the
 * form, reloads the bank list and opens the new bank by id. On failure it fills createError
 * instead.
 */
package cn.drarozo.paopao.ui.banks

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.ApiException
import cn.drarozo.paopao.data.BankDto

internal suspend fun createBank(name: String,
                               createDesc: MutableState<String>,
                               createName: MutableState<String>,
                               createError: MutableState<String?>,
                               creating: MutableState<Boolean>,
                               showCreate: MutableState<Boolean>,
                               loggedIn: State<Boolean>,
                               banks: MutableState<List<BankDto>>,
                               error: MutableState<String?>,
                               onOpenBank: (String) -> Unit) {
    // Resetting the flag and the old error before the call lets the dialog show progress without a
    // stale message.
    creating.value = true
    createError.value = null
    try {
        val app = PaopaoApp.instance
        // The description is trimmed, but the name is sent exactly as passed.
        val dto = app.banks.create(name, createDesc.value.trim())
        showCreate.value = false
        createName.value = ""
        createDesc.value = ""
        createError.value = null
        reloadBanks(error, loggedIn, banks)
        onOpenBank(dto.id)   // 自动进入新建的题库
    } catch (e: Throwable) {
        // A TOOL_SUB_REQUIRED business code gets the quota message; any other error uses its own
        // message or the fallback.
        createError.value = if ((e as? ApiException)?.businessCode == "TOOL_SUB_REQUIRED")
            "题库额度已满（普通 1 个 · VIP 3 个 · SVIP 10 个），开通会员可扩容"
        else e.message ?: "创建失败（免费额度 1 个）"
    }
    // This runs after both success and a caught failure, so the busy flag always clears.
    creating.value = false
}
