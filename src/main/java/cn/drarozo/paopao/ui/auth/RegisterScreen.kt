package cn.drarozo.paopao.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.drarozo.paopao.ui.components.PaopaoCard
import cn.drarozo.paopao.ui.components.PaopaoTopBar
import cn.drarozo.paopao.ui.components.PrimaryButton
import cn.drarozo.paopao.ui.layout.LocalAppMetrics
import cn.drarozo.paopao.ui.testing.TestTags
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.DangerRed
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.TextMuted

/**
 * 注册页：手机号 + 验证码 + 密码，或用户名 + 密码；密码按 [PasswordPolicy] 边输边提示。
 * 注册即登录，成功后调用 [onRegisterSuccess]。
 */
@Composable
fun RegisterScreen(
    onRegisterSuccess: () -> Unit,
    onBack: () -> Unit,
    onOpenLegal: (String) -> Unit,
    vm: AuthViewModel = viewModel(),
) {
    val ui by vm.ui.collectAsStateWithLifecycle()
    val metrics = LocalAppMetrics.current
    var byPhone by rememberSaveable { mutableStateOf(true) }
    var phone by rememberSaveable { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var agreed by rememberSaveable { mutableStateOf(false) }
    var localError by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(ui.loggedIn) {
        if (ui.loggedIn) onRegisterSuccess()
    }

    fun submit() {
        localError = when {
            byPhone && phoneError(phone) != null -> phoneError(phone)
            byPhone && code.isBlank() -> "请输入验证码"
            !byPhone && username.isBlank() -> "请输入用户名"
            !PasswordPolicy.isValid(password) -> PasswordPolicy.hint(password) ?: "密码${PasswordPolicy.REQUIREMENT}"
            !agreed -> "请先阅读并同意《用户协议》和《隐私政策》"
            else -> null
        }
        if (localError != null) return
        if (byPhone) vm.phoneRegister(phone.trim(), code.trim(), password)
        else vm.passwordRegister(username.trim(), password, null)
    }

    Scaffold(
        containerColor = PageBg,
        topBar = { PaopaoTopBar("注册账号", onBack) },
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(metrics.pagePadding),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                Modifier.widthIn(max = metrics.formMaxWidth).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                SecondaryTabRow(selectedTabIndex = if (byPhone) 0 else 1, containerColor = Color.White) {
                    listOf("手机号注册", "用户名注册").forEachIndexed { i, title ->
                        Tab(
                            selected = (i == 0) == byPhone,
                            onClick = {
                                byPhone = i == 0
                                localError = null
                                vm.clearFeedback()
                            },
                            text = { Text(title) },
                            selectedContentColor = BrandBlue,
                            unselectedContentColor = TextMuted,
                        )
                    }
                }
                PaopaoCard {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        if (byPhone) {
                            AuthTextField(
                                value = phone,
                                onValueChange = { phone = it.filter(Char::isDigit).take(11) },
                                label = "手机号",
                                keyboardType = KeyboardType.Phone,
                            )
                            SmsCodeRow(
                                vm = vm,
                                ui = ui,
                                phone = phone,
                                code = code,
                                onCodeChange = { code = it },
                                scene = "register",
                                onLocalError = { localError = it },
                            )
                        } else {
                            AuthTextField(value = username, onValueChange = { username = it.trim() }, label = "用户名")
                        }
                        AuthTextField(
                            value = password,
                            // 只收字母、数字与半角符号，其余字符不进输入框。
                            onValueChange = { if (PasswordPolicy.isAllowed(it)) password = it },
                            label = "设置密码（${PasswordPolicy.REQUIREMENT}）",
                            password = true,
                        )
                        PasswordPolicy.hint(password)?.let { Text(it, color = DangerRed, fontSize = 13.sp) }
                        AuthFeedback(localError ?: ui.error, ui.tip, "register_error")
                        PrimaryButton(
                            text = "注册并登录",
                            onClick = ::submit,
                            loading = ui.busy,
                            fullWidth = true,
                            modifier = Modifier.testTag(TestTags.REGISTER_SUBMIT),
                        )
                    }
                }
                AgreementRow(agreed = agreed, onAgreedChange = { agreed = it }, onOpenLegal = onOpenLegal)
            }
        }
    }
}
