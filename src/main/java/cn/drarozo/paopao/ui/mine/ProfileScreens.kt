package cn.drarozo.paopao.ui.mine

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.ui.SessionViewModel
import cn.drarozo.paopao.ui.components.CodeInputRow
import cn.drarozo.paopao.ui.components.LoadingBox
import cn.drarozo.paopao.ui.components.PaopaoCard
import cn.drarozo.paopao.ui.components.PaopaoDialog
import cn.drarozo.paopao.ui.components.PaopaoDialogField
import cn.drarozo.paopao.ui.components.PaopaoTopBar
import cn.drarozo.paopao.ui.components.UserAvatar
import cn.drarozo.paopao.ui.components.WxLoginBus
import cn.drarozo.paopao.ui.layout.ContentWidth
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.CardBorder
import cn.drarozo.paopao.ui.theme.DangerRed
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 编辑资料：头像、昵称、用户 ID / 账号（可复制）、手机绑定、登录密码、微信 / QQ / 支付宝绑定与解绑、注销账号。
 */
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onOpenBinding: (kind: String) -> Unit,
    onOpenChangePassword: () -> Unit,
    sessionVm: SessionViewModel = viewModel(),
) {
    val user by sessionVm.user.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    val error = remember { mutableStateOf<String?>(null) }

    val uploading = remember { mutableStateOf(false) }
    val avatarEpoch = remember { mutableIntStateOf(0) }
    val wechatBusy = remember { mutableStateOf(false) }
    val waitingWechat = remember { mutableStateOf(false) }
    val qqBusy = remember { mutableStateOf(false) }
    val alipayBusy = remember { mutableStateOf(false) }
    // The name being edited while its dialog is open.
    var nameDraft by remember { mutableStateOf<String?>(null) }
    val savingName = remember { mutableStateOf(false) }
    // "wechat" / "qq" / "alipay" while its unlink confirmation is open.
    var unlinkTarget by remember { mutableStateOf<String?>(null) }

    val confirmDelete = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val deletePassword = remember { mutableStateOf("") }
    val deleteCode = remember { mutableStateOf("") }
    val deleteConfirmInput = remember { mutableStateOf("") }
    val deleteCodeSending = remember { mutableStateOf(false) }
    val deleteCodeCounting = remember { mutableIntStateOf(0) }

    LaunchedEffect(deleteCodeCounting.intValue) {
        if (deleteCodeCounting.intValue > 0) { delay(1000); deleteCodeCounting.intValue -= 1 }
    }

    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { uploadPickedAvatar(uploading, error, snack, context, uri, avatarEpoch) }
    }

    // The WeChat code arrives through WxLoginBus; it is taken only while this screen waits for it.
    val wxCode by WxLoginBus.resp.collectAsStateWithLifecycle()
    LaunchedEffect(wxCode) {
        val code = wxCode ?: return@LaunchedEffect
        if (!waitingWechat.value) return@LaunchedEffect
        WxLoginBus.consume()
        waitingWechat.value = false
        linkWechat(code, snack, error, wechatBusy)
    }
    DisposableEffect(Unit) { WxLoginDisposer() }

    Scaffold(
        topBar = { PaopaoTopBar("编辑资料", onBack) },
        snackbarHost = { SnackbarHost(snack) },
        containerColor = PageBg,
    ) { pad ->
        val u = user
        if (u == null) {
            LoadingBox(Modifier.fillMaxSize().padding(pad))
            return@Scaffold
        }
        val name = u.realName?.takeIf { it.isNotBlank() } ?: u.username
        val phone = u.phone?.takeIf { it.isNotBlank() }
        val wechatBound = u.wxBindings["android"] == true
        ContentWidth(Modifier.fillMaxSize().padding(pad)) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                PaopaoCard {
                    ProfileRow("头像", onClick = {
                        if (!uploading.value) {
                            pickAvatar.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        }
                    }) {
                        UserAvatar(
                            url = u.avatarUrl, letter = name, size = 48.dp,
                            cacheEpoch = avatarEpoch.intValue, uploading = uploading.value, seed = u.id,
                        )
                    }
                    ProfileRow("昵称", value = name, action = "修改", onClick = {
                        error.value = null
                        nameDraft = name
                    })
                    ProfileRow("用户 ID", value = u.id, action = "复制", onClick = {
                        clipboard.setText(AnnotatedString(u.id))
                        scope.launch { copyIdSnackbar(snack) }
                    })
                    ProfileRow("账号", value = u.username, action = "复制", last = true, onClick = {
                        clipboard.setText(AnnotatedString(u.username))
                        scope.launch { copyAccountNotice(snack) }
                    })
                }
                PaopaoCard {
                    ProfileRow("手机号", value = phone?.let { maskPhone(it) } ?: "未绑定",
                        action = if (phone != null) "换绑" else "绑定", onClick = { onOpenBinding("phone") })
                    ProfileRow("登录密码", value = if (u.hasPassword) "已设置" else "未设置",
                        action = if (u.hasPassword) "修改" else "设置", last = true, onClick = onOpenChangePassword)
                }
                PaopaoCard {
                    BindingRow("微信", wechatBound, wechatBusy.value) {
                        if (wechatBound) unlinkTarget = "wechat"
                        else scope.launch { linkWechat(wechatBusy, error, context, waitingWechat) }
                    }
                    BindingRow("QQ", u.qqBound, qqBusy.value) {
                        if (u.qqBound) unlinkTarget = "qq" else scope.launch { linkQq(context, snack, qqBusy, error) }
                    }
                    BindingRow("支付宝", u.alipayBound, alipayBusy.value, last = true) {
                        if (u.alipayBound) unlinkTarget = "alipay"
                        else scope.launch { bindAlipay(context, snack, alipayBusy, error) }
                    }
                }
                error.value?.let { Text(it, color = DangerRed, fontSize = 13.sp) }
                PaopaoCard {
                    ProfileRow("注销账号", last = true, titleColor = DangerRed, onClick = {
                        error.value = null
                        confirmDelete.value = true
                    })
                }
            }
        }
    }

    unlinkTarget?.let { target ->
        val (title, body) = when (target) {
            "wechat" -> "解绑微信" to ProfileScreenSingletons.unlinkWechatNotice
            "qq" -> "解绑 QQ" to ProfileScreenSingletons.unlinkQqNotice
            else -> "解绑支付宝" to ProfileScreenSingletons.unlinkAlipayNotice
        }
        PaopaoDialog(
            title = title,
            onDismiss = { unlinkTarget = null },
            confirmText = "解绑",
            confirmDanger = true,
            onConfirm = {
                unlinkTarget = null
                scope.launch {
                    when (target) {
                        "wechat" -> unlinkWechat(wechatBusy, snack, error)
                        "qq" -> unlinkQq(snack, qqBusy, error)
                        else -> unlinkAlipay(snack, alipayBusy, error)
                    }
                }
            },
            content = body,
        )
    }

    nameDraft?.let { draft ->
        PaopaoDialog(
            title = "修改昵称",
            onDismiss = { if (!savingName.value) nameDraft = null },
            confirmText = "保存",
            confirmLoading = savingName.value,
            onConfirm = {
                error.value = null
                scope.launch {
                    savingName.value = true
                    val result = runCatching { PaopaoApp.instance.auth.updateMe(draft) }
                    savingName.value = false
                    result.onSuccess { nameDraft = null; snack.showSnackbar("昵称已更新") }.onFailure { error.value = it.message }
                }
            },
        ) {
            PaopaoDialogField(draft, { nameDraft = it }, placeholder = "请输入昵称")
            error.value?.let { Text(it, color = DangerRed, fontSize = 13.sp) }
        }
    }

    val u = user
    if (confirmDelete.value && u != null) {
        val phone = u.phone?.takeIf { it.isNotBlank() }
        // The account confirms with its password, else with an SMS code to the bound phone, else
        // by typing the account name.
        val input: MutableState<String> = when {
            u.hasPassword -> deletePassword
            phone != null -> deleteCode
            else -> deleteConfirmInput
        }
        PaopaoDialog(
            title = "注销账号",
            onDismiss = { if (!deleting.value) confirmDelete.value = false },
            confirmText = "确认注销",
            confirmDanger = true,
            confirmEnabled = input.value.isNotBlank(),
            confirmLoading = deleting.value,
            confirmLoadingText = "注销中…",
            onConfirm = {
                error.value = null
                // A deleted account ends this screen; the local wipe must still finish.
                scope.launch {
                    withContext(NonCancellable) {
                        deleteAccount(
                            deleting, u.hasPassword, phone, onBack,
                            deletePassword, deleteCode, deleteConfirmInput, confirmDelete, error,
                        )
                    }
                }
            },
        ) {
            Text(
                "注销后账号、学习记录与会员权益将被删除且无法恢复。",
                color = TextMuted, fontSize = 13.sp, lineHeight = 20.sp,
            )
            when {
                u.hasPassword -> OutlinedTextField(
                    value = deletePassword.value, onValueChange = { deletePassword.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = ProfileScreenSingletons.currentPasswordLabel,
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                phone != null -> {
                    Text("验证码将发送至 ${maskPhone(phone)}", color = TextMuted, fontSize = 13.sp)
                    CodeInputRow(
                        value = deleteCode.value,
                        onValueChange = { deleteCode.value = it.take(6) },
                        onSendCode = {
                            error.value = null
                            scope.launch { sendDeleteCode(phone, snack, deleteCodeSending, deleteCodeCounting, error) }
                        },
                        countdownSeconds = deleteCodeCounting.intValue,
                        sending = deleteCodeSending.value,
                        disabled = deleting.value,
                    )
                }
                else -> {
                    Text("请输入账号「${u.username}」以确认注销", color = TextMuted, fontSize = 13.sp)
                    OutlinedTextField(
                        value = deleteConfirmInput.value, onValueChange = { deleteConfirmInput.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                }
            }
            error.value?.let { Text(it, color = DangerRed, fontSize = 13.sp) }
        }
    }
}

/** 资料行：标题 + 右侧内容（值文本或自定义）+ 操作文字 + 箭头。 */
@Composable
private fun ProfileRow(
    title: String,
    value: String? = null,
    action: String? = null,
    last: Boolean = false,
    titleColor: androidx.compose.ui.graphics.Color = TextPrimary,
    onClick: () -> Unit,
    trailing: (@Composable () -> Unit)? = null,
) {
    Column(Modifier.clickable(onClick = onClick)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, color = titleColor, fontSize = 15.sp, modifier = Modifier.weight(1f))
            if (value != null) Text(value, color = TextMuted, fontSize = 14.sp)
            trailing?.invoke()
            if (action != null) {
                Spacer(Modifier.width(8.dp))
                Text(action, color = BrandBlue, fontSize = 14.sp)
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = TextMuted)
        }
        if (!last) HorizontalDivider(Modifier.padding(horizontal = 16.dp), 0.5.dp, CardBorder)
    }
}

/** 第三方账号行：已绑定 → 解绑（先确认），未绑定 → 绑定；处理中禁用。 */
@Composable
private fun BindingRow(
    title: String,
    bound: Boolean,
    busy: Boolean,
    last: Boolean = false,
    onClick: () -> Unit,
) {
    ProfileRow(
        title,
        value = if (bound) "已绑定" else "未绑定",
        action = if (busy) "处理中…" else if (bound) "解绑" else "绑定",
        last = last,
        onClick = { if (!busy) onClick() },
    )
}
