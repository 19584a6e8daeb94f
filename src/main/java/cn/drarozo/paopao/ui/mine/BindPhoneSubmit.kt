/*
 * Submits a phone binding through the auth repository, raising a busy flag around the call and
 * reporting success by snackbar or failure through errorText.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.material3.SnackbarHostState

import cn.drarozo.paopao.PaopaoApp

internal suspend fun submitBinding(
    binding: (Boolean) -> Unit,
    phone: String,
    code: String,
    hasBoundPhone: Boolean,
    oldPhoneCode: String,
    newAccountNeedsPassword: Boolean,
    snackbarHostState: SnackbarHostState,
    onBack: () -> Unit,
    errorText: (String?) -> Unit,
    useOldPhoneCodeAuth: Boolean,
    password: String,
) {
    binding(true)
    runCatching {
        val repo = PaopaoApp.instance.auth
        // The old phone's code is passed only when a phone is already bound and the old-phone-code
        // route was chosen; otherwise null is sent.
        repo.bindPhone(
            phone,
            code,
            oldPhoneCode.takeIf { hasBoundPhone && useOldPhoneCodeAuth },
            // The old password is left out only when the old phone's code is used instead of it
            password.takeIf { !useOldPhoneCodeAuth || newAccountNeedsPassword },
        )
        snackbarHostState.showSnackbar("手机已绑定")
        onBack()
    }.onFailure {
        errorText(it.message ?: "绑定失败")
    }
    // This runs after success or failure alike, so the busy flag is always cleared.
    binding(false)
}
