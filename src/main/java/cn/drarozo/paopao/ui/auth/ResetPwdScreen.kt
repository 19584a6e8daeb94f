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
import androidx.compose.ui.platform.LocalContext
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
import cn.drarozo.paopao.ui.theme.DangerRed
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.TextMuted

/**
 * 找回密码：手机号 + 验证码 + 新密码。重置成功后提示「密码已重置，请登录」并调用 [onResetSuccess]。
 */
@Composable
fun ResetPwdScreen(
    onBack: () -> Unit,
    onResetSuccess: () -> Unit,
    vm: AuthViewModel = viewModel(),
) {
    val ui by vm.ui.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val metrics = LocalAppMetrics.current
    var phone by rememberSaveable { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var localError by remember { mutableStateOf<String?>(null) }

    // phoneReset 成功同样置 loggedIn（本页自己的 ViewModel），这里只当作「重置完成」。
    LaunchedEffect(ui.loggedIn) {
        if (ui.loggedIn) {
            showAuthToast(ctx, ui.tip ?: "密码已重置，请登录")
            onResetSuccess()
        }
    }

    fun submit() {
        localError = when {
            phoneError(phone) != null -> phoneError(phone)
            code.isBlank() -> "请输入验证码"
            !PasswordPolicy.isValid(password) -> PasswordPolicy.hint(password) ?: "密码${PasswordPolicy.REQUIREMENT}"
            else -> null
        }
        if (localError == null) vm.phoneReset(phone.trim(), code.trim(), password)
    }

    Scaffold(
        containerColor = PageBg,
        topBar = { PaopaoTopBar("找回密码", onBack) },
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(metrics.pagePadding),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PaopaoCard(Modifier.widthIn(max = metrics.formMaxWidth)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("通过绑定的手机号验证后设置新密码。", color = TextMuted, fontSize = 13.sp)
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
                        scene = "reset",
                        onLocalError = { localError = it },
                    )
                    AuthTextField(
                        value = password,
                        onValueChange = { if (PasswordPolicy.isAllowed(it)) password = it },
                        label = "新密码（${PasswordPolicy.REQUIREMENT}）",
                        password = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    PasswordPolicy.hint(password)?.let { Text(it, color = DangerRed, fontSize = 13.sp) }
                    AuthFeedback(localError ?: ui.error, ui.tip, "reset_error")
                    PrimaryButton(
                        text = "重置密码",
                        onClick = ::submit,
                        loading = ui.busy,
                        fullWidth = true,
                        modifier = Modifier.testTag(TestTags.RESET_SUBMIT),
                    )
                }
            }
        }
    }
}
