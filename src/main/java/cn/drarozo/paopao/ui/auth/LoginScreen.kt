/*
 * Renders the login page and turns its inputs into AuthViewModel calls. LoginScreen holds the form
 * state and its local checks, reads busy, error, tip and the third-party flags from the view
 * model's ui state, and calls onLoginSuccess once ui.loggedIn turns true. While a bind ticket is
 * set, the form is replaced by BindPhonePanel, which sends the matching bind call. WeChat results
 * come in through WxLoginBus, QQ through QQAuth, and Alipay through the view model. The internal
 * helpers further down are shared with the other auth pages.
 */
package cn.drarozo.paopao.ui.auth

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.drarozo.paopao.R
import cn.drarozo.paopao.ui.components.CodeInputRow
import cn.drarozo.paopao.ui.components.GhostButton
import cn.drarozo.paopao.ui.components.PaopaoCard
import cn.drarozo.paopao.ui.components.PrimaryButton
import cn.drarozo.paopao.ui.components.WxLoginBus
import cn.drarozo.paopao.ui.components.findActivity
import cn.drarozo.paopao.ui.layout.LocalAppMetrics
import cn.drarozo.paopao.ui.mine.WxLoginDisposer
import cn.drarozo.paopao.ui.mine.isValidPhone
import cn.drarozo.paopao.ui.testing.TestTags
import cn.drarozo.paopao.ui.theme.AlipayBlue
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.CardBorder
import cn.drarozo.paopao.ui.theme.DangerRed
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.QQBlue
import cn.drarozo.paopao.ui.theme.QQSoft
import cn.drarozo.paopao.ui.theme.SuccessGreen
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary
import cn.drarozo.paopao.ui.theme.WechatGreen
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 未勾选协议时的提示。 */
private const val AGREE_FIRST = "请先阅读并同意《用户协议》和《隐私政策》"

/**
 * 登录页：验证码登录（默认）/ 账号密码登录，协议勾选，微信 / QQ / 支付宝登录，
 * 三方账号首次登录时的绑定手机面板，以及「更多」抽屉。
 * 登录成功（[AuthUiState.loggedIn]）后调用 [onLoginSuccess]。
 */
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onOpenRegister: () -> Unit,
    onOpenResetPwd: () -> Unit,
    onOpenLegal: (String) -> Unit,
    onOpenAccountHelp: () -> Unit,
    vm: AuthViewModel = viewModel(),
) {
    // Collected with lifecycle awareness, so updates pause while the screen is below STARTED, and
    // each new state recomposes the page.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val metrics = LocalAppMetrics.current

    // passwordMode, account, phone and agreed use rememberSaveable and survive recreation such as
    // rotation. password and code use plain remember, so they come back empty.
    var passwordMode by rememberSaveable { mutableStateOf(false) }
    var account by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var agreed by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so the More sheet is closed again after recreation.
    var showMore by remember { mutableStateOf(false) }
    // 本页自己的校验错误；发起请求前清掉，服务端错误走 ui.error。
    var localError by remember { mutableStateOf<String?>(null) }

    // 首次进入读取三方登录开关：后端开启才显示对应入口。
    LaunchedEffect(Unit) {
        // Keyed on Unit, so these loads run once when the screen enters composition, not on each
        // recomposition.
        vm.loadWxStatus()
        vm.loadQQStatus()
        vm.loadAlipayStatus()
    }
    // Keyed on loggedIn, so onLoginSuccess fires when the flag turns true, or on entry if it is
    // already true, and not on every recomposition.
    LaunchedEffect(ui.loggedIn) {
        if (ui.loggedIn) onLoginSuccess()
    }

    // 微信回调页把授权 code 写进 WxLoginBus：取到即换 session，并清空总线。
    val wxCode by WxLoginBus.resp.collectAsStateWithLifecycle()
    LaunchedEffect(wxCode) {
        // A null value means no code is waiting. A used code is consumed, so it is not sent a
        // second time when this effect reruns.
        val c = wxCode ?: return@LaunchedEffect
        vm.wxAppLogin(c)
        WxLoginBus.consume()
    }
    // The object that WxLoginDisposer builds is this effect's result, so its dispose runs when
    // LoginScreen leaves the composition.
    DisposableEffect(Unit) { WxLoginDisposer() }
    // QQ 授权返回本页时，补领一次待回调 token。
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Runs on every ON_RESUME, not only the first; a non-null result starts qqLogin.
        QQAuth.consumeResumed(ctx)?.let { vm.qqLogin(it) }
    }

    // Returns agreed and, as a side effect, sets the agreement prompt when it is false. submit
    // puts this call in the last when branch, so it runs only after the field checks have passed.
    fun requireAgreed(): Boolean {
        if (!agreed) localError = AGREE_FIRST
        return agreed
    }

    fun startWechat() {
        localError = null
        if (!requireAgreed()) return
        val appId = ui.wxAppId
        // The bus is cleared and given the current appId before the request goes out, so a code
        // left over from an earlier attempt is dropped.
        WxLoginBus.consume()
        WxLoginBus.appId = appId
        val api = WXAPIFactory.createWXAPI(ctx, appId, true)
        api.registerApp(appId)
        val req = SendAuth.Req().also {
            it.scope = "snsapi_userinfo"
            it.state = UUID.randomUUID().toString()
        }
        // A false return or an exception from sendReq both show the install hint. Success here
        // only means the request was handed over; the code arrives later through WxLoginBus.
        if (!runCatching { api.sendReq(req) }.getOrDefault(false)) {
            localError = "调起微信失败，请确认已安装微信"
        }
    }

    fun startQQ() {
        localError = null
        if (!requireAgreed()) return
        // With no host Activity the tap does nothing, and no error is shown.
        val activity = ctx.findActivity() ?: return
        // The coroutine lives in the composition scope, so leaving the screen cancels the wait. A
        // null token shows an error instead of logging in.
        scope.launch {
            val token = QQAuth.authorizeAwait(activity)
            if (token != null) vm.qqLogin(token) else localError = "QQ 授权未完成"
        }
    }

    fun startAlipay() {
        localError = null
        if (!requireAgreed()) return
        // As in startQQ, the tap does nothing when no Activity can be found.
        val activity = ctx.findActivity() ?: return
        vm.alipayLogin(activity)
    }

    // Checks run in a fixed order and stop at the first failure, so only one message shows. For
    // example, in password mode a blank account shows the account prompt even when the agreement
    // box is unchecked.
    fun submit() {
        localError = null
        if (passwordMode) {
            when {
                account.isBlank() -> localError = "请输入账号"
                // Only the account is trimmed and blank-checked. isEmpty lets a password made only
                // of spaces through unchanged.
                password.isEmpty() -> localError = "请输入密码"
                requireAgreed() -> vm.passwordLogin(account.trim(), password)
            }
        } else {
            // phoneError sets the message directly. The Unit branch keeps it and skips the code
            // and agreement checks.
            localError = phoneError(phone)
            when {
                localError != null -> Unit
                code.isBlank() -> localError = "请输入验证码"
                requireAgreed() -> vm.phoneLogin(phone.trim(), code.trim())
            }
        }
    }

    fun switchMode(toPassword: Boolean) {
        // Clears both this page's error and the view model's error and tip, so a message from one
        // mode does not carry over to the other.
        passwordMode = toPassword
        localError = null
        vm.clearFeedback()
    }

    // Picks which method gets the "last used" circle from the last login method and the three
    // enabled flags.
    val quick = LoginQuickStyle.resolve(ui.lastLoginMethod, ui.wxEnabled, ui.alipayEnabled, ui.qqEnabled)

    Surface(modifier = Modifier.fillMaxSize().testTag(TestTags.LOGIN_SCREEN), color = PageBg) {
        // Scrolls vertically so the whole form stays reachable on short screens. Inset padding
        // keeps it clear of the status and navigation bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = metrics.pagePadding),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The form is capped at metrics.formMaxWidth and centred, so wide screens do not
            // stretch the fields.
            Column(
                modifier = Modifier.widthIn(max = metrics.formMaxWidth).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(36.dp))
                Image(
                    painter = painterResource(R.drawable.brand_logo),
                    contentDescription = "泡泡题库",
                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(14.dp)),
                )
                Text("泡泡题库", color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (passwordMode) "账号密码登录" else "手机号验证码登录，未注册的手机号请先注册",
                    color = TextMuted,
                    fontSize = 13.sp,
                )

                // When more than one ticket is set, WeChat wins over QQ and QQ wins over Alipay.
                // onBind and onCancel test the tickets in the same order, so the action they take
                // matches the kind shown.
                val bindKind = when {
                    ui.wxBindTicket != null -> "微信"
                    ui.qqBindTicket != null -> "QQ"
                    ui.alipayBindTicket != null -> "支付宝"
                    else -> null
                }
                if (bindKind != null) {
                    BindPhonePanel(
                        kind = bindKind,
                        ui = ui,
                        vm = vm,
                        onBind = { p, c ->
                            when {
                                ui.wxBindTicket != null -> vm.wxAppBind(p, c)
                                ui.qqBindTicket != null -> vm.qqBind(p, c)
                                else -> vm.alipayBind(p, c)
                            }
                        },
                        onCancel = {
                            when {
                                ui.wxBindTicket != null -> vm.dismissWxBind()
                                ui.qqBindTicket != null -> vm.dismissQQBind()
                                else -> vm.dismissAlipayBind()
                            }
                        },
                    )
                } else {
                    PaopaoCard {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            if (passwordMode) {
                                AuthTextField(
                                    value = account,
                                    onValueChange = { account = it },
                                    label = "手机号 / 用户名",
                                    testTag = TestTags.LOGIN_ACCOUNT,
                                )
                                AuthTextField(
                                    value = password,
                                    onValueChange = { password = it },
                                    label = "密码",
                                    password = true,
                                    testTag = TestTags.LOGIN_PASSWORD,
                                    onDone = ::submit,
                                )
                                Text(
                                    "忘记密码？",
                                    color = BrandBlue,
                                    fontSize = 13.sp,
                                    modifier = Modifier.align(Alignment.End).clickable(onClick = onOpenResetPwd),
                                )
                            } else {
                                // Non-digits are dropped and the text is cut to 11 characters. A
                                // pasted "138 0013 8000 1" becomes "13800138000".
                                AuthTextField(
                                    value = phone,
                                    onValueChange = { phone = it.filter(Char::isDigit).take(11) },
                                    label = "手机号",
                                    keyboardType = KeyboardType.Phone,
                                    testTag = TestTags.LOGIN_ACCOUNT,
                                )
                                // The "login" scene is passed through to requestPhoneCode;
                                // BindPhonePanel passes "bind" instead.
                                SmsCodeRow(
                                    vm = vm,
                                    ui = ui,
                                    phone = phone,
                                    code = code,
                                    onCodeChange = { code = it },
                                    scene = "login",
                                    onLocalError = { localError = it },
                                    fieldTestTag = TestTags.LOGIN_CODE,
                                    sendTestTag = TestTags.LOGIN_SEND_CODE,
                                )
                            }
                            // A local validation message hides any server error, and a tip shows
                            // only when there is no error at all.
                            AuthFeedback(localError ?: ui.error, ui.tip, TestTags.LOGIN_ERROR)
                            PrimaryButton(
                                text = "登录",
                                onClick = ::submit,
                                loading = ui.busy,
                                fullWidth = true,
                                modifier = Modifier.testTag(TestTags.LOGIN_SUBMIT),
                            )
                        }
                    }

                    // The third-party row is left out while the bind panel is showing.
                    ThirdPartyRow(
                        quick = quick,
                        wxEnabled = ui.wxEnabled,
                        passwordMode = passwordMode,
                        onWechat = ::startWechat,
                        onQQ = ::startQQ,
                        onAlipay = ::startAlipay,
                        onSwitchMode = { switchMode(!passwordMode) },
                        onMore = { showMore = true },
                    )
                }

                // Checking the box clears the error only when it is the agreement prompt, so other
                // validation messages stay.
                AgreementRow(
                    agreed = agreed,
                    onAgreedChange = {
                        agreed = it
                        if (it && localError == AGREE_FIRST) localError = null
                    },
                    onOpenLegal = onOpenLegal,
                    checkboxTestTag = TestTags.LOGIN_AGREE,
                )
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // The sheet closes on dismiss and also on any entry, because pick hides it before running the
    // action.
    if (showMore) {
        ModalBottomSheet(onDismissRequest = { showMore = false }, containerColor = Color.White) {
            Column(Modifier.fillMaxWidth().testTag(TestTags.LOGIN_MORE_SHEET).padding(bottom = 24.dp)) {
                fun pick(action: () -> Unit) {
                    showMore = false
                    action()
                }
                MoreEntry("注册账号") { pick(onOpenRegister) }
                MoreEntry("密码登录") { pick { switchMode(true) } }
                // The QQ and Alipay entries appear only when enabled. The register, password,
                // reset and help entries are always listed.
                if (ui.qqEnabled) MoreEntry("QQ 登录") { pick(::startQQ) }
                if (ui.alipayEnabled) MoreEntry("支付宝登录") { pick(::startAlipay) }
                MoreEntry("忘记密码") { pick(onOpenResetPwd) }
                MoreEntry("其他问题咨询") { pick(onOpenAccountHelp) }
            }
        }
    }
}

/** 三方账号首次登录：用 ticket + 手机号 + 短信码绑定后登录。 */
@Composable
private fun BindPhonePanel(
    kind: String,
    ui: AuthUiState,
    vm: AuthViewModel,
    onBind: (phone: String, code: String) -> Unit,
    onCancel: () -> Unit,
) {
    // This phone and code are the panel's own, separate from the login form's. The phone survives
    // recreation; the code does not.
    var phone by rememberSaveable { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var localError by remember { mutableStateOf<String?>(null) }
    PaopaoCard {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("绑定手机号", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "${kind}账号首次登录，请绑定手机号，以后也可用该手机号登录。",
                color = TextMuted,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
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
                scene = "bind",
                onLocalError = { localError = it },
            )
            AuthFeedback(localError ?: ui.error, ui.tip, TestTags.LOGIN_ERROR)
            // The phone is checked first and the code second. Only when both pass are the trimmed
            // values handed to onBind.
            PrimaryButton(
                text = "绑定并登录",
                onClick = {
                    localError = phoneError(phone) ?: if (code.isBlank()) "请输入验证码" else null
                    if (localError == null) onBind(phone.trim(), code.trim())
                },
                loading = ui.busy,
                fullWidth = true,
            )
            // Cancel is disabled while a request is in flight.
            GhostButton(text = "取消", onClick = onCancel, fullWidth = true, enabled = !ui.busy)
        }
    }
}

/** 三方登录行：快捷入口（上次用的方式）、微信、切换密码 / 验证码登录、更多。 */
@Composable
private fun ThirdPartyRow(
    quick: LoginQuickEntry,
    wxEnabled: Boolean,
    passwordMode: Boolean,
    onWechat: () -> Unit,
    onQQ: () -> Unit,
    onAlipay: () -> Unit,
    onSwitchMode: () -> Unit,
    onMore: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().testTag(TestTags.LOGIN_THIRD_PARTY_SECTION),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            HorizontalDivider(Modifier.weight(1f), color = CardBorder)
            Text("其他登录方式", color = TextMuted, fontSize = 12.sp)
            HorizontalDivider(Modifier.weight(1f), color = CardBorder)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            // The quick entry comes first and carries the "last used" badge; None draws nothing.
            when (quick) {
                LoginQuickEntry.Wechat ->
                    LoginCircle("微信", "上次使用", WechatGreen, Color.White, TestTags.LOGIN_QUICK_ENTRY, text = "微", onClick = onWechat)
                LoginQuickEntry.QQ ->
                    LoginCircle("QQ", "上次使用", QQBlue, QQSoft, TestTags.LOGIN_QUICK_ENTRY, text = "QQ", onClick = onQQ)
                LoginQuickEntry.Alipay ->
                    LoginCircle("支付宝", "上次使用", AlipayBlue, Color.White, TestTags.LOGIN_QUICK_ENTRY, text = "支", onClick = onAlipay)
                LoginQuickEntry.None -> Unit
            }
            // WeChat gets its own circle only when it is enabled and not already shown as the
            // quick entry, so it never appears twice.
            if (wxEnabled && quick != LoginQuickEntry.Wechat) {
                LoginCircle("微信", null, WechatGreen, Color.White, TestTags.LOGIN_CIRCLE_WECHAT, text = "微", onClick = onWechat)
            }
            // This circle offers the other mode: the code circle in password mode, the password
            // circle otherwise.
            if (passwordMode) {
                LoginCircle("验证码", null, BrandBlue, Color.White, TestTags.LOGIN_CIRCLE_CODE, icon = Icons.Filled.Sms, onClick = onSwitchMode)
            } else {
                LoginCircle("密码", null, BrandBlue, Color.White, TestTags.LOGIN_CIRCLE_PASSWORD, icon = Icons.Filled.Lock, onClick = onSwitchMode)
            }
            LoginCircle("更多", null, TextMuted, Color.White, TestTags.LOGIN_MORE, icon = Icons.Filled.MoreHoriz, onClick = onMore)
        }
    }
}

@Composable
private fun LoginCircle(
    label: String,
    badge: String?,
    tint: Color,
    background: Color,
    testTag: String,
    text: String? = null,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    // onClickLabel gives accessibility services a label for the click action; the inner icon has
    // no description of its own.
    Column(
        Modifier.testTag(testTag).clickable(onClickLabel = label, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Box(
            Modifier.size(44.dp).clip(CircleShape).background(background),
            contentAlignment = Alignment.Center,
        ) {
            // icon and text are drawn independently, so a caller that passes both gets them
            // overlaid in the centre of the circle.
            if (icon != null) Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
            if (text != null) Text(text, color = tint, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Text(label, color = TextMuted, fontSize = 12.sp)
        if (badge != null) Text(badge, color = SuccessGreen, fontSize = 10.sp)
    }
}

@Composable
private fun MoreEntry(title: String, onClick: () -> Unit) {
    // The test tag is built from the title, so each entry can be found by its text.
    Text(
        title,
        color = TextPrimary,
        fontSize = 16.sp,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(TestTags.loginMoreEntry(title))
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 14.dp),
    )
}

/** 手机号本地校验：空或格式不对时返回提示，否则 null。 */
internal fun phoneError(phone: String): String? = when {
    // Blank is checked before format, so an empty field gets the "enter" prompt rather than the
    // "invalid" one.
    phone.isBlank() -> "请输入手机号"
    !isValidPhone(phone) -> "请输入正确的手机号"
    else -> null
}

/** 登录 / 注册 / 找回密码共用的输入框。 */
@Composable
internal fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    keyboardType: KeyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
    testTag: String? = null,
    onDone: (() -> Unit)? = null,
) {
    // The IME key is Done, which calls onDone, only when onDone is given; otherwise it is Next.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next,
        ),
        keyboardActions = androidx.compose.foundation.text.KeyboardActions(onDone = { onDone?.invoke() }),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            focusedBorderColor = BrandBlue,
            unfocusedBorderColor = CardBorder,
        ),
    )
}

/**
 * 验证码行：本地校验手机号后按 [scene] 发送短信，发送成功后 60 秒倒计时。
 */
@Composable
internal fun SmsCodeRow(
    vm: AuthViewModel,
    ui: AuthUiState,
    phone: String,
    code: String,
    onCodeChange: (String) -> Unit,
    scene: String,
    onLocalError: (String?) -> Unit,
    fieldTestTag: String? = null,
    sendTestTag: String? = null,
) {
    // counting is the number of seconds left, with 0 meaning idle. awaiting marks that this row
    // started a send and has not yet seen its result.
    var counting by remember { mutableIntStateOf(0) }
    var awaiting by remember { mutableStateOf(false) }
    // Keyed on counting, so each decrement restarts the effect. From 60 it steps down once a
    // second and stops at 0 because the guard then fails.
    LaunchedEffect(counting) {
        if (counting > 0) { delay(1000); counting -= 1 }
    }
    // 发送请求结束（busy 复位且有了提示或错误）后，成功才开始倒计时。
    LaunchedEffect(awaiting, ui) {
        // The effect is keyed on the whole ui, so this check reruns on every state change. Once
        // busy clears and a tip or an error is present, a null error starts the 60-second
        // countdown, while an error only ends the wait.
        if (awaiting && !ui.busy && (ui.tip != null || ui.error != null)) {
            awaiting = false
            if (ui.error == null) counting = 60
        }
    }
    // Code input is limited to 6 digits. sending shows progress only for this row's own request.
    // disabled blocks the send button while some other request keeps the view model busy.
    CodeInputRow(
        value = code,
        onValueChange = { onCodeChange(it.filter(Char::isDigit).take(6)) },
        onSendCode = {
            val err = phoneError(phone)
            onLocalError(err)
            if (err == null) {
                // awaiting is set before the request, so the busy state that follows is credited
                // to this row.
                awaiting = true
                vm.requestPhoneCode(phone.trim(), scene)
            }
        },
        label = "验证码",
        countdownSeconds = counting,
        sending = awaiting && ui.busy,
        disabled = ui.busy && !awaiting,
        fieldTestTag = fieldTestTag,
        sendTestTag = sendTestTag,
    )
}

/** 错误（红字）或正向提示（绿字）。 */
@Composable
internal fun AuthFeedback(error: String?, tip: String?, errorTestTag: String) {
    // An error wins over a tip, and blank strings count as absent.
    if (!error.isNullOrBlank()) {
        Text(error, color = DangerRed, fontSize = 13.sp, modifier = Modifier.testTag(errorTestTag))
    } else if (!tip.isNullOrBlank()) {
        Text(tip, color = SuccessGreen, fontSize = 13.sp)
    }
}

/** 协议勾选行：《用户协议》《隐私政策》可点开阅读。 */
@Composable
internal fun AgreementRow(
    agreed: Boolean,
    onAgreedChange: (Boolean) -> Unit,
    onOpenLegal: (String) -> Unit,
    checkboxTestTag: String? = null,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = agreed,
            onCheckedChange = onAgreedChange,
            colors = CheckboxDefaults.colors(checkedColor = BrandBlue),
            modifier = if (checkboxTestTag != null) Modifier.testTag(checkboxTestTag) else Modifier,
        )
        Text("我已阅读并同意", color = TextMuted, fontSize = 12.sp)
        // "terms" and "privacy" are the keys passed to onOpenLegal. The vertical padding makes the
        // tap area taller than the text.
        Text(
            "《用户协议》",
            color = BrandBlue,
            fontSize = 12.sp,
            modifier = Modifier.clickable { onOpenLegal("terms") }.padding(vertical = 8.dp),
        )
        Text(
            "《隐私政策》",
            color = BrandBlue,
            fontSize = 12.sp,
            modifier = Modifier.clickable { onOpenLegal("privacy") }.padding(vertical = 8.dp),
        )
    }
}

/** 短提示（如「密码已重置，请登录」）。 */
internal fun showAuthToast(ctx: android.content.Context, text: String) {
    Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
}
