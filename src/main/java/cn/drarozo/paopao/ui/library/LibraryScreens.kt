package cn.drarozo.paopao.ui.library

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.drarozo.paopao.data.SubjectDto
import cn.drarozo.paopao.ui.SessionViewModel
import cn.drarozo.paopao.ui.components.PaySheet
import cn.drarozo.paopao.ui.components.TopSnackbarHost
import cn.drarozo.paopao.ui.theme.PageBg
import androidx.compose.runtime.rememberCoroutineScope

@Composable
fun SubjectDetailScreen(
    subjectId: String,
    onBack: () -> Unit,
    onGoStudy: (String) -> Unit,
    onNeedLogin: () -> Unit = {},
    @Suppress("UNUSED_PARAMETER") onOpenNews: () -> Unit = {},  // 科目详情不挂载快讯
    sessionVm: SessionViewModel = viewModel(),
) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val user = sessionVm.user.collectAsStateWithLifecycle()
    val loggedIn = sessionVm.loggedIn.collectAsStateWithLifecycle()
    // Starts true so the first frame shows loading before the effect runs.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val subject = remember { mutableStateOf<SubjectDto?>(null) }
    val owned = remember { mutableStateOf(false) }
    val canEnterStudy = remember { mutableStateOf(false) }
    val showPaySheet = remember { mutableStateOf(false) }
    val dialogMessage = remember { mutableStateOf<String?>(null) }
    val priceFen = remember { mutableStateOf<Int?>(null) }
    // 科目、登录状态或用户变化时重新加载详情
    LaunchedEffect(subjectId, loggedIn.value, user.value?.id) {
        // Resets both flags on every reload so an error from a previous subject or session does
        // not linger.
        loading.value = true
        error.value = null
        try {
            loadDetail(subjectId, subject, loggedIn, user, owned, canEnterStudy, priceFen)
        } catch (error2: Throwable) {
            // Falls back to a fixed text when the exception carries no message.
            error.value = error2.message ?: "加载失败"
        }
        // Runs after both success and failure, so the loading state always ends.
        loading.value = false
    }
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = { subjectDetailTopBar(onBack) },
            bottomBar = {
                subjectDetailBody(
                    dto = subject.value,
                    scope = scope,
                    snackbarHostState = snackbarHostState,
                    loggedIn = loggedIn,
                    onGoStudy = onGoStudy,
                    onNeedLogin = onNeedLogin,
                    owned = owned,
                    canEnterStudy = canEnterStudy,
                    priceFen = priceFen,
                    showPaySheet = showPaySheet,
                )
            },
            containerColor = PageBg,
        ) { padding ->
            subjectDetailContent(
                dto = subject.value,
                scope = scope,
                subjectId = subjectId,
                loggedIn = loggedIn,
                user = user,
                loading = loading,
                error = error,
                subject = subject,
                owned = owned,
                canEnterStudy = canEnterStudy,
                priceFen = priceFen,
                dialogMessage = dialogMessage,
                padding = padding,
            )
        }
        // Placed in the Box after the Scaffold so snackbars draw on top of it, at the top of the
        // screen.
        TopSnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.TopCenter))
    }
    // The dialog shows while a message is set; dismissing it goes through clearDialog.
    dialogMessage.value?.let { message ->
        Dialog(
            onDismissRequest = { clearDialog(dialogMessage) },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) { dialogBody(dialogMessage, message) }
    }
    // 支付弹层
    if (showPaySheet.value && subject.value != null) {
        // The `!!` reads rely on the non-null check on subject just above.
        PaySheet(
            subjectId = subject.value!!.id,
            subjectName = subject.value!!.name,
            onDismiss = { hidePaySheet(showPaySheet) },
            onConfirm = {
                onPay(
                    scope = scope,
                    showPaySheet = showPaySheet,
                    subjectId = subjectId,
                    subject = subject,
                    loggedIn = loggedIn,
                    user = user,
                    owned = owned,
                    canEnterStudy = canEnterStudy,
                    priceFen = priceFen,
                )
            },
        )
    }
}
