/*
 * Renders a form that either changes an existing login password after checking the current one, or
 * sets a first password using an SMS code when the loaded user has none. The session user decides
 * the mode each recomposition, and that mode changes which fields, texts and request arguments
 * appear. All form state lives in remembered Compose state. Coroutines launched from the screen
 * scope make the auth calls, with `sending` and `saving` locking the submit button while a call
 * runs.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.ui.SessionViewModel
import cn.drarozo.paopao.ui.auth.PasswordPolicy
import cn.drarozo.paopao.ui.components.CodeInputRow
import cn.drarozo.paopao.ui.components.PaopaoCard
import cn.drarozo.paopao.ui.components.PaopaoTopBar
import cn.drarozo.paopao.ui.components.PrimaryButton
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.CardBorder
import cn.drarozo.paopao.ui.theme.DangerRed
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.TextMuted
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 修改 / 设置登录密码：有密码 -> 校验旧密码（修改）；无密码 -> 手机验证码设置。 */
@Composable
fun ChangePasswordScreen(
    onBack: () -> Unit,
    sessionVm: SessionViewModel = viewModel(),
) {
    val user by sessionVm.user.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var oldPwd by remember { mutableStateOf("") }
    var newPwd by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    // Seconds left before the code can be resent; 0 means no countdown is running.
    var counting by remember { mutableIntStateOf(0) }
    // The first validation or request failure message, cleared at the start of each send or submit
    // attempt.
    var error by remember { mutableStateOf<String?>(null) }

    val phone = user?.phone.orEmpty()
    // Code mode needs a loaded user without a password and a non-blank phone. While the user is
    // still null, the screen falls back to the old-password form.
    val canOtpPwd = user != null && !user!!.hasPassword && phone.isNotBlank()
    val maskedPhone = maskPhone(phone)

    // Keying the effect on `counting` restarts it after every decrement, so each run waits one
    // second and lowers the value by one. Starting at 60, this gives 60 ticks and stops when the
    // value reaches 0.
    LaunchedEffect(counting) {
        if (counting > 0) { delay(1000); counting -= 1 }
    }

    Scaffold(
        topBar = { PaopaoTopBar(if (canOtpPwd) "设置登录密码" else "修改密码", onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = PageBg,
    ) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PaopaoCard {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    val fieldColors = OutlinedTextFieldDefaults.colors(focusedBorderColor = BrandBlue, unfocusedBorderColor = CardBorder)
                    if (canOtpPwd) {
                        Text(
                            "当前账号未设置密码，请使用手机验证码设置；验证码将发到 $maskedPhone，设置后可用账号密码登录。",
                            color = TextMuted, fontSize = 13.sp, lineHeight = 18.sp,
                        )
                        // Only code mode shows this row; in the other mode the current-password
                        // field takes its place.
                        CodeInputRow(
                            value = code, onValueChange = { code = it.take(6) },
                            label = "验证码",
                            countdownSeconds = counting, sending = sending, disabled = saving,
                            autoFocus = false,
                            onSendCode = {
                                error = null
                                scope.launch {
                                    // While `sending` is true the submit button is disabled, so a
                                    // set-password request can't overlap a code request.
                                    sending = true
                                    // The countdown only starts if the request returns without
                                    // throwing. `showSnackbar` suspends until the snackbar is
                                    // dismissed, so `sending` stays true until then.
                                    runCatching {
                                        PaopaoApp.instance.auth.requestPhoneCode(phone, "verify")
                                        counting = 60
                                        snackbar.showSnackbar("验证码已发送")
                                    }.onFailure { error = it.message ?: "发送失败" }
                                    sending = false
                                }
                            },
                        )
                    } else {
                        OutlinedTextField(
                            value = oldPwd, onValueChange = { oldPwd = it }, modifier = Modifier.fillMaxWidth(),
                            label = { Text("当前密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
                            colors = fieldColors,
                        )
                    }
                    OutlinedTextField(
                        value = newPwd, onValueChange = { newPwd = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("新密码（${PasswordPolicy.REQUIREMENT}）") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
                        colors = fieldColors,
                    )
                    // Shows the policy complaint live as the new password is typed; a null hint
                    // means it passes.
                    PasswordPolicy.hint(newPwd)?.let { Text(it, color = DangerRed, fontSize = 13.sp) }
                    OutlinedTextField(
                        value = confirm, onValueChange = { confirm = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("再次输入新密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                        colors = fieldColors,
                    )
                    // Shows errors from both buttons' handlers.
                    error?.let { Text(it, color = DangerRed, fontSize = 13.sp) }
                    PrimaryButton(
                        text = if (saving) "更新中…" else if (canOtpPwd) "确认设置" else "更新密码",
                        enabled = !saving && !sending,
                        onClick = onClick@{
                            error = null
                            // Checks run in a fixed order and stop at the first failure: policy,
                            // then match, then code or old password. The policy hint gets a prefix
                            // so it reads as being about the new password.
                            if (PasswordPolicy.hint(newPwd) != null) { error = "新${PasswordPolicy.hint(newPwd)}"; return@onClick }
                            if (newPwd != confirm) { error = "两次输入的新密码不一致"; return@onClick }
                            // Only the credential the current mode sends is required; the other
                            // field's value is ignored.
                            if (canOtpPwd && code.isBlank()) { error = "请输入验证码"; return@onClick }
                            if (!canOtpPwd && oldPwd.isBlank()) { error = "请输入当前密码"; return@onClick }
                            scope.launch {
                                saving = true
                                runCatching {
                                    // Exactly one of `oldPassword` and `code` is non-null, chosen
                                    // by `canOtpPwd`. The code is trimmed, but the passwords are
                                    // sent as typed.
                                    PaopaoApp.instance.auth.changePassword(
                                        newPassword = newPwd,
                                        oldPassword = if (canOtpPwd) null else oldPwd,
                                        code = if (canOtpPwd) code.trim() else null,
                                    )
                                    // The suspending snackbar delays `onBack` until the
                                    // confirmation is dismissed. A failure in either step is
                                    // reported in `error` instead of navigating.
                                    snackbar.showSnackbar("密码已更新")
                                    onBack()
                                }.onFailure { error = it.message ?: "改密失败" }
                                // Reset on both success and failure, which re-enables the button
                                // if the screen is still shown.
                                saving = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}
