/*
 * Renders the screen that binds a phone number to an account, or replaces an existing one, and
 * drives its verification flow from local Compose state. The signed-in user from SessionViewModel
 * decides which of three cases applies: replacing a bound phone (verified by an old-phone code or
 * the current password), a first binding that needs the current password, or a plain first
 * binding. Sending codes and submitting are handed to sendOldPhoneCode, sendNewPhoneCode and
 * submitBinding, launched in the screen's coroutine scope. These receive setter lambdas so they
 * can write the busy flags, countdowns and error text back into this screen's state.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.drarozo.paopao.ui.SessionViewModel
import cn.drarozo.paopao.ui.components.CodeInputRow
import cn.drarozo.paopao.ui.components.PaopaoCard
import cn.drarozo.paopao.ui.components.PaopaoTopBar
import cn.drarozo.paopao.ui.components.PrimaryButton
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.CardBorder
import cn.drarozo.paopao.ui.theme.DangerRed
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 绑定或换绑手机号。 */
@Composable
fun BindContactScreen(
    onBack: () -> Unit,
    model: SessionViewModel = viewModel(),
) {
    // The user is collected with lifecycle awareness, so every flag derived below is recomputed on
    // each recomposition. A null user gives hasBoundPhone false and needsInitialPassword false,
    // which falls through to the plain first-binding case.
    val user by model.user.collectAsStateWithLifecycle()
    val hasBoundPhone = !user?.phone.isNullOrBlank()
    // 未绑手机但已设密码的账号，绑定前需验证当前密码
    val needsInitialPassword = !hasBoundPhone && user?.hasPassword == true
    // The raw, unmasked number is kept for the old-phone code request, while displayPhone is only
    // for showing on screen.
    val currentPhone = user?.phone.orEmpty()
    // maskPhone is only called for a non-blank number, so an account without a phone shows an
    // empty string instead.
    val displayPhone = if (currentPhone.isNotBlank()) maskPhone(currentPhone) else ""
    val title = if (hasBoundPhone) "换绑手机" else "绑定手机"
    // The branch order matters: a bound phone wins over the password check. needsInitialPassword
    // already excludes a bound phone, so at most one of the first two branches can apply.
    val guideText = when {
        hasBoundPhone ->
            "换绑需先验证原手机号或当前密码，再绑定新手机号。"
        needsInitialPassword ->
            "为账号安全，绑定手机前需验证当前密码。"
        else ->
            "绑定后可用手机号登录、找回密码。"
    }

    // All of this form state uses remember rather than rememberSaveable. Typed input, countdowns
    // and busy flags therefore last across recompositions but reset if the composable leaves and
    // re-enters composition.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Defaults to verifying by old-phone code. It is only read when hasBoundPhone is true.
    var useOldPhoneCodeAuth by remember { mutableStateOf(true) }
    var oldPhoneCode by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var errorText by remember { mutableStateOf<String?>(null) }
    var sendingCode by remember { mutableStateOf(false) }
    var sendingOldPhoneCode by remember { mutableStateOf(false) }
    // While true, the auth toggles and both code rows are disabled and the confirm button shows
    // its busy label.
    var binding by remember { mutableStateOf(false) }
    // A value of 0 means no countdown is running. A positive value is the seconds remaining,
    // passed to CodeInputRow.
    var newPhoneCodeCountdown by remember { mutableIntStateOf(0) }
    var oldPhoneCodeCountdown by remember { mutableIntStateOf(0) }

    // The effect is keyed on the countdown value itself. Each decrement changes the key, which
    // cancels this run and starts a new one, so the value ticks down once per second until it
    // reaches 0. For example, setting it to 3 gives 3, 2, 1, 0 over about three seconds. Setting a
    // new value mid-tick restarts the one-second wait.
    LaunchedEffect(newPhoneCodeCountdown) {
        if (newPhoneCodeCountdown > 0) {
            delay(1_000)
            newPhoneCodeCountdown -= 1
        }
    }

    // Same self-rekeying ticker as above, kept separate so the old-phone and new-phone cooldowns
    // run independently.
    LaunchedEffect(oldPhoneCodeCountdown) {
        if (oldPhoneCodeCountdown > 0) {
            delay(1_000)
            oldPhoneCodeCountdown -= 1
        }
    }

    // The Scaffold's inner padding is applied before verticalScroll so content stays clear of the
    // top bar. The extra 16.dp is padding inside the scrolling area.
    Scaffold(
        topBar = { PaopaoTopBar(title = title, onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = PageBg,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PaopaoCard {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        text = guideText,
                        color = TextMuted,
                        fontSize = 13.sp,
                        lineHeight = 20.sp,
                    )

                    // Exactly one verification block is shown: the old-phone section for a
                    // replacement, a password field for a first binding with a password, or
                    // nothing for a plain first binding.
                    if (hasBoundPhone) {
                        Text("验证原手机号", color = TextPrimary, fontWeight = FontWeight.Medium)
                        Text(
                            text = "当前：$displayPhone",
                            color = TextMuted,
                            fontSize = 13.sp,
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each toggle only acts when it changes the mode. Switching clears any
                            // shown error, but both the typed old code and the typed password are
                            // kept, so switching back restores them.
                            TextButton(
                                onClick = {
                                    if (!useOldPhoneCodeAuth) {
                                        useOldPhoneCodeAuth = true
                                        errorText = null
                                    }
                                },
                                enabled = !binding,
                            ) {
                                // The selected mode is shown by colour and weight only. The text
                                // itself never changes.
                                Text(
                                    "原手机验证码",
                                    color = if (useOldPhoneCodeAuth) BrandBlue else TextMuted,
                                    fontWeight = if (useOldPhoneCodeAuth) {
                                        FontWeight.SemiBold
                                    } else {
                                        FontWeight.Normal
                                    },
                                )
                            }
                            TextButton(
                                onClick = {
                                    if (useOldPhoneCodeAuth) {
                                        useOldPhoneCodeAuth = false
                                        errorText = null
                                    }
                                },
                                enabled = !binding,
                            ) {
                                Text(
                                    "当前密码",
                                    color = if (!useOldPhoneCodeAuth) BrandBlue else TextMuted,
                                    fontWeight = if (!useOldPhoneCodeAuth) {
                                        FontWeight.SemiBold
                                    } else {
                                        FontWeight.Normal
                                    },
                                )
                            }
                        }

                        // take(6) keeps the first six characters, so pasting "1234567" stores
                        // "123456". Characters are not filtered to digits here.
                        if (useOldPhoneCodeAuth) {
                            CodeInputRow(
                                value = oldPhoneCode,
                                onValueChange = { oldPhoneCode = it.take(6) },
                                onSendCode = {
                                    errorText = null
                                    scope.launch {
                                        // The raw currentPhone is sent, not the masked text. The
                                        // helper reports progress only through the passed lambdas
                                        // (busy flag, countdown, error text) and the shared
                                        // snackbar.
                                        sendOldPhoneCode(
                                            sendingOldPhoneCode = { sendingOldPhoneCode = it },
                                            oldPhone = currentPhone,
                                            snackbarHostState = snackbar,
                                            countdown = { oldPhoneCodeCountdown = it },
                                            errorText = { errorText = it },
                                        )
                                    }
                                },
                                label = "原手机验证码",
                                countdownSeconds = oldPhoneCodeCountdown,
                                sending = sendingOldPhoneCode,
                                disabled = binding,
                                autoFocus = false,
                            )
                        } else {
                            // This field and the one in the first-binding branch write to the same
                            // password state. The value submitted is whatever was last typed in
                            // either.
                            OutlinedTextField(
                                value = password,
                                onValueChange = { password = it },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = { Text("请输入当前密码") },
                                visualTransformation = PasswordVisualTransformation(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                                singleLine = true,
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = BrandBlue,
                                    unfocusedBorderColor = CardBorder,
                                ),
                            )
                        }
                    } else if (needsInitialPassword) {
                        Text("验证当前密码", color = TextPrimary, fontWeight = FontWeight.Medium)
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("请输入当前密码") },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = BrandBlue,
                                unfocusedBorderColor = CardBorder,
                            ),
                        )
                    }

                    Text("新手机号", color = TextPrimary, fontWeight = FontWeight.Medium)
                    // Input is stored as typed. Trimming and validation happen only when a code is
                    // sent or the form is confirmed.
                    OutlinedTextField(
                        value = phone,
                        onValueChange = { phone = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("请输入新手机号") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = BrandBlue,
                            unfocusedBorderColor = CardBorder,
                        ),
                    )
                    Text("新手机验证码", color = TextPrimary, fontWeight = FontWeight.Medium)
                    // Before any request, the trimmed number must pass isValidPhone. An invalid
                    // number only sets the error text and launches nothing, so the busy flag and
                    // countdown are untouched.
                    CodeInputRow(
                        value = code,
                        onValueChange = { code = it.take(6) },
                        onSendCode = {
                            errorText = null
                            val normalized = phone.trim()
                            if (!isValidPhone(normalized)) {
                                errorText = "请输入正确的手机号"
                            } else {
                                scope.launch {
                                    sendNewPhoneCode(
                                        sendingCode = { sendingCode = it },
                                        phone = normalized,
                                        snackbarHostState = snackbar,
                                        countdown = { newPhoneCodeCountdown = it },
                                        errorText = { errorText = it },
                                    )
                                }
                            }
                        },
                        label = "请输入验证码",
                        countdownSeconds = newPhoneCodeCountdown,
                        sending = sendingCode,
                        disabled = binding,
                        autoFocus = false,
                    )
                    // A single error line is shared by every check and every helper. Each action
                    // clears it first, so only the newest message is shown.
                    errorText?.let {
                        Text(it, color = DangerRed, fontSize = 13.sp)
                    }

                    // The button is disabled while either code request or the binding is in
                    // flight. This stops a submission from racing a code send, though a running
                    // countdown alone does not block it.
                    PrimaryButton(
                        text = if (binding) "绑定中…" else "确认绑定",
                        enabled = !sendingCode && !sendingOldPhoneCode && !binding,
                        onClick = confirmAction@{
                            errorText = null
                            // The phone number and both codes are trimmed before checking and
                            // submitting. The password is not trimmed.
                            val submitPhone = phone.trim()
                            val submitCode = code.trim()
                            val submitOldCode = oldPhoneCode.trim()
                            // The checks run in a fixed order: verification of the old identity
                            // first, then the new number, then the new code. The first failure
                            // sets its message and returns without launching anything.
                            when {
                                hasBoundPhone && useOldPhoneCodeAuth && submitOldCode.isBlank() -> {
                                    errorText = "请输入原手机收到的验证码"
                                    return@confirmAction
                                }
                                (hasBoundPhone && !useOldPhoneCodeAuth || needsInitialPassword) &&
                                    password.isBlank() -> {
                                    errorText = "请输入当前密码"
                                    return@confirmAction
                                }
                            }
                            // The same isValidPhone check used before sending a code is repeated
                            // here. This is needed because the number can be edited after a code
                            // was requested.
                            if (!isValidPhone(submitPhone)) {
                                errorText = "请输入正确的手机号"
                                return@confirmAction
                            }
                            // The new code is only required to be non-blank. Its length is not
                            // checked beyond the six-character cap on input.
                            if (submitCode.isBlank()) {
                                errorText = "请输入新手机收到的验证码"
                                return@confirmAction
                            }
                            // Both the old code and the password are passed along with
                            // useOldPhoneCodeAuth, hasBoundPhone and needsInitialPassword as they
                            // stood at click time. submitBinding receives onBack, so leaving the
                            // screen after a successful binding can be triggered from there.
                            scope.launch {
                                submitBinding(
                                    binding = { binding = it },
                                    phone = submitPhone,
                                    code = submitCode,
                                    hasBoundPhone = hasBoundPhone,
                                    oldPhoneCode = submitOldCode,
                                    newAccountNeedsPassword = needsInitialPassword,
                                    snackbarHostState = snackbar,
                                    onBack = onBack,
                                    errorText = { errorText = it },
                                    useOldPhoneCodeAuth = useOldPhoneCodeAuth,
                                    password = password,
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}
