package cn.drarozo.paopao.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.drarozo.paopao.data.AuthUser
import cn.drarozo.paopao.data.SubjectDto
import cn.drarozo.paopao.ui.components.PrimaryButton
import cn.drarozo.paopao.ui.theme.TextMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SubjectDetailScreen(
    subjectId: String,
    onBack: () -> Unit,
    onNeedLogin: () -> Unit = {},
    onGoStudy: (String) -> Unit = {},
) {
    val client = LocalPaopaoClient.current
    val auth by client.authState.collectAsState()
    val ownedIds by client.ownedSubjects.collectAsState()
    val scope = rememberCoroutineScope()
    var dto by remember { mutableStateOf<SubjectDto?>(null) }
    var remoteError by remember { mutableStateOf(false) }
    var buyError by remember { mutableStateOf("") }
    var priceFen by remember { mutableStateOf<Int?>(null) }
    val snackbar = remember { SnackbarHostState() }

    LaunchedEffect(subjectId) {
        val detailResp = runCatching { client.api.subjects.detail(subjectId) }.getOrNull()
        dto = detailResp?.data
        // A failed price call or a subject missing from the price list leaves priceFen null. It
        // does not set remoteError.
        priceFen = runCatching { client.api.subjects.prices() }.getOrNull()?.data?.lines?.find { it.subjectId == subjectId }?.priceFen
        // Only a failed detail call counts as a load error. A successful call with null data keeps
        // the page on the loading text.
        remoteError = detailResp == null
        // This reads the auth flow's current value at launch time, and owned ids are refreshed
        // only for a logged-in user.
        if (client.authState.value.loggedIn) client.refreshOwnedSubjects()
    }

    val current = dto
    // This is false while the detail is still loading, because null == 0 is false.
    val hasNoQuestions = current?.resolvedQuestionCount == 0
    // Free-experience subjects are treated as owned, so they get the study button instead of buy.
    val owned = isSubjectOwned(subjectId, auth, ownedIds) || (current?.isFreeExperience == true)
    val loggedIn = auth.loggedIn || client.isLoggedIn()
    // Study needs remote mode, a loaded detail and at least one question. Otherwise the CTA bar
    // renders nothing.
    val canEnterStudy = client.remoteMode() && current != null && !hasNoQuestions

    Scaffold(
        containerColor = PaopaoBg,
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        PageColumn(padding, bottomPadding = 132.dp) {
            TopBar("科目详情", onBack)
            // The error text takes precedence, because a failed load also leaves dto null.
            when {
                remoteError -> Text("加载失败，请稍后重试", color = TextMuted, fontSize = 14.sp)
                current == null -> Text("加载中…", color = TextMuted, fontSize = 14.sp)
                else -> Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    PaopaoCard(highlight = current.isFreeExperience) {
                        CourseIcon(current.name, 108.dp)
                        Text(current.name, color = TextPrimary, fontSize = 24.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                        Text(current.description ?: current.rawDescription ?: "科目编号：${current.externalId}", color = textBody, fontSize = 14.sp, lineHeight = 24.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            val qLabel = if (current.resolvedQuestionCount == 0) "题目 0" else "题目 ${current.resolvedQuestionCount}"
                            PaopaoTag(qLabel)
                            PaopaoTag("难度 ${current.difficulty}")
                            PaopaoTag(current.keywords.ifEmpty { current.tag })
                            if (owned) PaopaoTag("已拥有")
                            if (current.isFreeExperience) PaopaoTag("免费解锁")
                        }
                        if (hasNoQuestions) {
                            Surface(color = PaopaoLavenderSoft, shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp)) {
                                Text(
                                    "内容筹备中",
                                    modifier = Modifier.padding(16.dp),
                                    color = TextPrimary,
                                    fontSize = 14.sp,
                                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                                )
                            }
                        }
                    }

                    // An empty string means no error. It is cleared at the start of every
                    // purchase.
                    if (buyError.isNotEmpty()) {
                        Text(buyError, color = Color(0xFFB71C4A), fontSize = 13.sp)
                    }

                }
            }
        }

        // The CTA bar only appears once a detail has loaded.
        if (current != null) {
            DetailCtaBar(
                subject = current,
                owned = owned,
                canEnterStudy = canEnterStudy,
                loggedIn = loggedIn,
                priceFen = priceFen,
                scope = scope,
                snack = snackbar,
                onGoStudy = onGoStudy,
                onNeedLogin = onNeedLogin,
                onBuy = {
                    buyError = ""
                    scope.launch {
                        runCatching { client.api.subjects.subscribe(subjectId) }
                            .onSuccess {
                                // Refreshing the owned set after a purchase makes owned true, so
                                // the bar switches to the study button.
                                client.refreshOwnedSubjects()
                                // This runs in its own coroutine so the purchase coroutine does
                                // not wait for the snackbar to be dismissed.
                                scope.launch { snackbar.showSnackbar("购买成功，已获取该科目题库") }
                            }
                            .onFailure { error ->
                                buyError = if (error is ApiException) {
                                    error.message ?: "购买失败"
                                } else {
                                    "购买失败，请检查网络后重试"
                                }
                            }
                    }
                },
            )
        }
    }
}

@Composable
private fun DetailCtaBar(
    subject: SubjectDto,
    owned: Boolean,
    canEnterStudy: Boolean,
    loggedIn: Boolean,
    priceFen: Int?,
    scope: CoroutineScope,
    snack: SnackbarHostState,
    onGoStudy: (String) -> Unit,
    onNeedLogin: () -> Unit,
    onBuy: () -> Unit,
) {
    val hasNoQuestions = subject.resolvedQuestionCount == 0
    // Prices are whole fen and integer division drops the remainder, so 1990 shows as "¥19". A
    // null, zero or negative price gives no trailing text on the buy button.
    val priceLabel = priceFen?.takeIf { it > 0 }?.let { "¥${it / 100}" }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Branch order matters: when study can't be entered, the bar stays empty whatever the
        // ownership. Otherwise owned subjects get "进入学习" and the rest get the trial and buy pair.
        when {
            !canEnterStudy -> Unit
            !owned && hasNoQuestions -> {
                // Disabled placeholder while the subject has no questions yet
                PrimaryButton(
                    "内容筹备中",
                    {},
                    enabled = false,
                    fillWidth = true,
                )
            }
            owned -> {
                PrimaryButton(
                    "进入学习",
                    {
                        // A null or blank content bank id shows the "内容筹备中" snackbar instead of
                        // navigating.
                        val contentId = subject.contentBankId
                        if (!contentId.isNullOrBlank()) {
                            scope.launch { goStudyFlow(contentId, onGoStudy) }
                        } else {
                            scope.launch { notReadyFlow(snack) }
                        }
                    },
                    fillWidth = true,
                )
            }
            else -> {
                val experienceLabel = if (subject.isFreeExperience) "免费体验" else "进入体验"
                Text(
                    "首次购买科目赠送 6 个月 VIP（价值 ¥8/月）：题目优化与解析增强 + 每月 1 张补签卡，仅首购一次",
                    color = TextMuted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    PrimaryButton(
                        experienceLabel,
                        {
                            val contentId = subject.contentBankId
                            if (!contentId.isNullOrBlank()) {
                                scope.launch { goStudyFlow(contentId, onGoStudy) }
                            } else {
                                scope.launch { notReadyFlow(snack) }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        fillWidth = true,
                    )
                    PrimaryButton(
                        "立即购买",
                        { if (!loggedIn) onNeedLogin() else onBuy() },
                        modifier = Modifier.weight(1f),
                        fillWidth = true,
                        trailingText = priceLabel,
                    )
                }
            }
        }
    }
}

private suspend fun goStudyFlow(contentBankId: String, onGoStudy: (String) -> Unit) {
    onGoStudy(contentBankId)
}

private suspend fun notReadyFlow(state: SnackbarHostState) {
    state.showSnackbar("内容筹备中")
}

/**
 * Without a user, ownership comes only from the owned-id set. The role is upper-cased so the
 * English role names match in any case. The Chinese role names are matched by substring.
 */
private fun isSubjectOwned(subjectId: String, user: AuthUser?, ownedIds: Set<String>): Boolean {
    if (user == null) return ownedIds.contains(subjectId)
    val role = user.role.uppercase()
    // A system admin counts as owning every subject.
    if (role == "SYSTEM_ADMIN" || role.contains("系统管理员")) return true
    // A subject admin owns only the subjects listed in managedSubjects. For any other subject it
    // falls through to the owned-id set.
    if ((role == "SUBJECT_ADMIN" || role.contains("科目管理员")) &&
        user.managedSubjects.contains(subjectId)
    ) {
        return true
    }
    return ownedIds.contains(subjectId)
}
