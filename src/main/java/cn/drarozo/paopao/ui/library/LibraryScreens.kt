/*
 * Builds the subject library list and the subject detail page in Compose. LibraryScreen loads the
 * catalog each time its reload counter changes, sorts it with compareSubjectHot, and shows an
 * error, loading, empty or list state. SubjectDetailScreen keeps each value in its own remembered
 * MutableState holder and passes the holders by reference to loadDetail and to the private
 * content, bottom bar, dialog and pay helpers, so a write from any of them recomposes every
 * reader. loadDetail fills in the subject, ownership, study access and price. DetailCtaBar reads
 * those values to choose its buttons, and the image cards set previewImageUrl to open a
 * full-screen dialog.
 */
package cn.drarozo.paopao.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.R
import cn.drarozo.paopao.data.ApiConfig
import cn.drarozo.paopao.data.AuthUser
import cn.drarozo.paopao.data.SubjectDto
import cn.drarozo.paopao.data.compareSubjectHot
import cn.drarozo.paopao.data.subjectMarketMeta
import cn.drarozo.paopao.ui.SessionViewModel
import cn.drarozo.paopao.ui.components.EmptyState
import cn.drarozo.paopao.ui.components.ErrorRetry
import cn.drarozo.paopao.ui.components.LoadingBox
import cn.drarozo.paopao.ui.components.PaopaoCard
import cn.drarozo.paopao.ui.components.PaopaoTopBar
import cn.drarozo.paopao.ui.components.PaySheet
import cn.drarozo.paopao.ui.components.PrimaryButton
import cn.drarozo.paopao.ui.components.SubjectTagRow
import cn.drarozo.paopao.ui.components.TopSnackbarHost
import cn.drarozo.paopao.ui.components.yuanText
import cn.drarozo.paopao.ui.layout.ContentWidth
import cn.drarozo.paopao.ui.layout.LocalAppMetrics
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.CardBorder
import cn.drarozo.paopao.ui.theme.DangerRed
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.PaopaoShapes
import cn.drarozo.paopao.ui.theme.SuccessGreen
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary
import cn.drarozo.paopao.ui.theme.bookCoverColor
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 科目库：全部科目，已有题库的在前、按热度排列；点卡片进入科目详情。 */
@Composable
fun LibraryScreen(onBack: () -> Unit, onOpenSubject: (id: String) -> Unit) {
    // Supplies the page and card padding used by the list below.
    val metrics = LocalAppMetrics.current
    // Null means nothing has loaded yet, which keeps the loading state apart from a loaded but
    // empty list.
    var subjects by remember { mutableStateOf<List<SubjectDto>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Retry increments this counter, and because the LaunchedEffect below is keyed on it, that
    // restarts the load.
    var reload by remember { mutableIntStateOf(0) }

    // Runs on first composition and again after each retry; a change of key cancels the run still
    // in progress.
    LaunchedEffect(reload) {
        // Clearing the old error lets a still-null list fall through to LoadingBox while the retry
        // runs.
        error = null
        try {
            // The sort happens once per load here rather than on every recomposition.
            subjects = PaopaoApp.instance.catalog.subjects().sortedWith(::compareSubjectHot)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends when the effect restarts or leaves
            // composition, instead of being shown as an error.
            throw e
        } catch (e: Exception) {
            // On failure subjects keeps its earlier value, and the error screen appears only while
            // no list has loaded; an exception with no message still gets fallback text.
            error = e.message ?: "加载失败"
        }
    }

    Scaffold(topBar = { PaopaoTopBar("科目库", onBack) }, containerColor = PageBg) { pad ->
        val list = subjects
        // Order matters: the error branch must come before the loading branch, because both see a
        // null list.
        when {
            // Retry bumps reload, which restarts the effect above.
            list == null && error != null -> ErrorRetry(error.orEmpty(), Modifier.fillMaxSize().padding(pad)) { reload++ }
            list == null -> LoadingBox(Modifier.fillMaxSize().padding(pad))
            list.isEmpty() -> EmptyState("暂无科目", "新科目上线后会出现在这里", R.drawable.empty_no_content, Modifier.fillMaxSize().padding(pad))
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(metrics.pagePadding),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys are subject ids, so they must be unique: LazyColumn rejects duplicate keys.
                items(list, key = { it.id }) { subject ->
                    PaopaoCard(onClick = { onOpenSubject(subject.id) }) {
                        Column(Modifier.padding(metrics.cardPadding), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(subject.name, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            // The grey second line is whatever subjectMarketMeta builds from the
                            // subject.
                            Text(subjectMarketMeta(subject), color = TextMuted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Each remembered holder below is shared by reference with loadDetail and the helpers, so they
 * write results straight into screen state rather than returning them.
 */
@Composable
fun SubjectDetailScreen(
    subjectId: String,
    onBack: () -> Unit,
    onGoStudy: (String) -> Unit,
    onNeedLogin: () -> Unit = {},
    @Suppress("UNUSED_PARAMETER") onOpenNews: () -> Unit = {},  // 科目详情不挂载快讯
    sessionVm: SessionViewModel = viewModel(),
) {
    // Coroutines launched from buttons, retry and payment run in this scope and are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // One host serves both the CTA bar's messages and the TopSnackbarHost overlay.
    val snackbarHostState = remember { SnackbarHostState() }
    // user and loggedIn are collected with lifecycle awareness, and both feed the keys of the load
    // effect below.
    val user = sessionVm.user.collectAsStateWithLifecycle()
    val loggedIn = sessionVm.loggedIn.collectAsStateWithLifecycle()
    // Starts true so the first frame shows LoadingBox before the effect has run.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val subject = remember { mutableStateOf<SubjectDto?>(null) }
    // owned and canEnterStudy stay false until loadDetail sets them, so while memberships are
    // still loading the bar shows no buttons.
    val owned = remember { mutableStateOf(false) }
    val canEnterStudy = remember { mutableStateOf(false) }
    val showPaySheet = remember { mutableStateOf(false) }
    // While this is non-null, the full-screen preview dialog is shown for that url.
    val previewImageUrl = remember { mutableStateOf<String?>(null) }
    // The price in fen; it stays null when there is no plan or the price fetch failed.
    val priceFen = remember { mutableStateOf<Int?>(null) }
    // 科目、登录状态或用户变化时重新加载详情
    LaunchedEffect(subjectId, loggedIn.value, user.value?.id) {
        // Reloading does not clear subject, so the previous subject stays on screen, because the
        // loading view shows only when no subject is present.
        loading.value = true
        error.value = null
        try {
            loadDetail(subjectId, subject, loggedIn, user, owned, canEnterStudy, priceFen)
        } catch (e: Throwable) {
            // A load superseded by a newer key ends quietly instead of showing its cancellation.
            if (e is CancellationException) throw e
            // A message-less failure still gets fallback text.
            error.value = e.message ?: "加载失败"
        }
        // Not reached on cancellation, because the exception is rethrown; the newer run sets the
        // flag instead.
        loading.value = false
    }
    // The Box lets the snackbar host be laid over the top of the Scaffold.
    Box(modifier = Modifier.fillMaxSize()) {
        // Placing the CTA bar in bottomBar keeps it fixed below the scrolling content.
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
                previewImageUrl = previewImageUrl,
                padding = padding,
            )
        }
        // Drawn after the Scaffold so it sits above it.
        TopSnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.TopCenter))
    }
    // The dialog shows while an image url is set; dismissing it goes through clearDialog.
    previewImageUrl.value?.let { url ->
        Dialog(
            onDismissRequest = { clearDialog(previewImageUrl) },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) { dialogBody(previewImageUrl, url) }
    }
    // 支付弹层
    if (showPaySheet.value && subject.value != null) {
        // The non-null assertions hold because the enclosing condition checked subject.value in
        // the same composition.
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

@Composable
private fun subjectDetailTopBar(onBack: () -> Unit) {
    // Fixed title with the caller's back action.
    PaopaoTopBar("科目详情", onBack)
}

/**
 * Renders the CTA bar once a subject is loaded and supplies the study callback that the bar's
 * buttons call with a content bank id.
 */
@Composable
private fun subjectDetailBody(
    dto: SubjectDto?,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    loggedIn: State<Boolean>,
    onGoStudy: (String) -> Unit,
    onNeedLogin: () -> Unit,
    owned: MutableState<Boolean>,
    canEnterStudy: MutableState<Boolean>,
    priceFen: MutableState<Int?>,
    showPaySheet: MutableState<Boolean>,
) {
    // With no subject yet the bottom bar is empty, so the Scaffold reserves no bottom space.
    if (dto == null) return
    // The lambda passed as the bar's onGoStudy decides between the owner path and the trial path,
    // and DetailCtaBar only supplies the bank id.
    DetailCtaBar(
        dto,
        owned.value,
        canEnterStudy.value,
        loggedIn.value,
        priceFen.value,
        scope,
        snackbarHostState,
        { bankId: String ->
            // Going to study ends in navigation, which belongs on the main thread.
            scope.launch(Dispatchers.Main) {
                // Hides any "内容筹备中" snackbar before leaving for study.
                snackbarHostState.currentSnackbarData?.dismiss()
                // Rechecked when the click runs, since ownership and access may have changed after
                // the bar was composed. Owners study directly; everyone else enters as a trial.
                if (canEnterStudy.value) {
                    // If canEnterStudy has become false by the time the click runs, the click does
                    // nothing.
                    if (owned.value) startStudy(bankId, onGoStudy)
                    else visitTrialThenStudy({ id -> scope.launch(Dispatchers.Main) { startStudy(id, onGoStudy) } }, bankId, owned, loggedIn, dto, snackbarHostState)
                }
            }
        },
        onNeedLogin,
        { showPaySheet.value = true },
    )
}

/**
 * Fills the detail holders in a fixed order. A failed subject fetch propagates to the caller and
 * leaves the later holders unchanged. A failed membership fetch counts as owning nothing, and a
 * failed price fetch leaves the price null. Cancellation always propagates.
 */
internal suspend fun loadDetail(
    subjectId: String,
    subject: MutableState<SubjectDto?>,
    loggedIn: State<Boolean>,
    user: State<AuthUser?>,
    owned: MutableState<Boolean>,
    canEnterStudy: MutableState<Boolean>,
    priceFen: MutableState<Int?>,
) {
    val catalog = PaopaoApp.instance.catalog
    // Set first so the page can render the subject while memberships and price are still loading.
    subject.value = catalog.subject(subjectId)
    // Logged-out users skip the membership call entirely.
    val memberships = if (!loggedIn.value) {
        emptyList()
    } else {
        // A failed membership fetch counts as owning nothing rather than aborting the load; a
        // cancelled one ends the load.
        runCatching { catalog.memberships() }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
    }
    // Only ACTIVE memberships count, compared case-insensitively, so "active" counts and "EXPIRED"
    // does not; duplicate subject ids collapse in the set.
    val ownedIds = memberships
        .filter { it.status.equals("ACTIVE", ignoreCase = true) }
        .map { it.subjectId }
        .toSet()
    // For example, a logged-out user with no memberships passes user null and an empty set, giving
    // false.
    owned.value = isSubjectOwned(subjectId, user.value, ownedIds)
    val isFree = subject.value?.isFreeExperience == true
    // Learning is open when the subject is owned or free, or has questions to try.
    canEnterStudy.value = owned.value || isFree || (subject.value?.resolvedQuestionCount ?: 0) > 0
    // Prefer the recommended plan's price, falling back to the first plan.
    priceFen.value = runCatching {
        // If several plans are marked recommended the first one wins, and an empty plan list gives
        // null.
        val plans = PaopaoApp.instance.me.payPlans(subjectId).plans
        (plans.firstOrNull { it.recommended } ?: plans.firstOrNull())?.priceCents
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()
}

/**
 * Chooses between the loading, error and content views for the scrolling area.
 */
@Composable
private fun subjectDetailContent(
    dto: SubjectDto?,
    scope: CoroutineScope,
    subjectId: String,
    loggedIn: State<Boolean>,
    user: State<AuthUser?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    subject: MutableState<SubjectDto?>,
    owned: MutableState<Boolean>,
    canEnterStudy: MutableState<Boolean>,
    priceFen: MutableState<Int?>,
    previewImageUrl: MutableState<String?>,
    padding: PaddingValues,
) {
    // An error only replaces the page while no subject is present: if a reload fails after a
    // subject has been shown, the old content stays and the error is not displayed.
    when {
        loading.value && dto == null -> LoadingBox(Modifier.fillMaxSize().padding(padding))
        // The empty-string fallback is only for the type, since this branch runs only when error
        // is non-null.
        error.value != null && dto == null -> ErrorRetry(
            message = error.value ?: "",
            modifier = Modifier.fillMaxSize().padding(padding),
            onRetry = {
                scope.launch {
                    // Retry reuses the same loader as the first load, run in the screen's scope.
                    loadSubjectDetailData(loading, error, subjectId, subject, loggedIn, user, owned, canEnterStudy, priceFen)
                }
            },
        )
        else -> ContentWidth(Modifier.fillMaxSize().padding(padding)) {
            // The local copy lets the null checks below smart-cast; if no subject is present here,
            // the column holds only the trailing spacer.
            val captured = dto
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(LocalAppMetrics.current.pagePadding),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The cards appear in this order: hero, highlights, intro, images, audience note.
                if (captured != null) {
                    DetailHero(captured, owned.value)
                }
                // An empty highlights list skips the card.
                captured?.highlights?.takeIf { it.isNotEmpty() }?.let { highlights ->
                    DetailHighlightsCard(highlights)
                }
                if (captured != null) {
                    DetailIntroCard(captured)
                }
                // The remembered lambda is the same instance across recompositions, and it writes
                // into the shared previewImageUrl holder to open the dialog.
                captured?.detailImages?.takeIf { it.isNotEmpty() }?.let { images ->
                    val openImage = remember {
                        { value: String ->
                            previewImageUrl.value = value
                            // Ending with Unit makes the lambda's inferred type (String) -> Unit,
                            // matching onPreview.
                            Unit
                        }
                    }
                    DetailImagesCard(images, openImage)
                }
                // A blank note skips the card.
                captured?.applicableNote?.takeIf { it.isNotBlank() }?.let { note ->
                    DetailTextCard("适合人群", note)
                }
                // Extra space at the bottom of the scroll.
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Clearing the url removes the Dialog from composition, since it is shown only while the url is
 * non-null.
 */
private fun clearDialog(previewImageUrl: MutableState<String?>) {
    previewImageUrl.value = null
}

@Composable
private fun dialogBody(previewImageUrl: MutableState<String?>, url: String) {
    // Full-screen preview of a tapped detail image; any tap or dismiss closes it.
    // The dialog closes on a system dismiss, a tap on the backdrop, or the close button.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.9f)).clickable { clearDialog(previewImageUrl) },
        contentAlignment = Alignment.Center,
    ) {
        // The raw url from the image card is resolved through ApiConfig.assetUrl here, the same
        // way the cards resolve it.
        AsyncImage(
            model = ApiConfig.assetUrl(url),
            contentDescription = "科目详情图片",
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.Fit,
        )
        // Declared after the image so it is drawn on top of it.
        IconButton(onClick = { clearDialog(previewImageUrl) }, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)) {
            Icon(Icons.Outlined.Close, "关闭", tint = Color.White)
        }
    }
}

private fun hidePaySheet(showPaySheet: MutableState<Boolean>) {
    // Hiding the sheet removes PaySheet from composition on the next pass.
    showPaySheet.value = false
}

/**
 * Handles the pay sheet's confirm: the sheet is closed before the refresh starts, so it is not
 * shown while data reloads.
 */
private fun onPay(
    scope: CoroutineScope,
    showPaySheet: MutableState<Boolean>,
    subjectId: String,
    subject: MutableState<SubjectDto?>,
    loggedIn: State<Boolean>,
    user: State<AuthUser?>,
    owned: MutableState<Boolean>,
    canEnterStudy: MutableState<Boolean>,
    priceFen: MutableState<Int?>,
) {
    hidePaySheet(showPaySheet)
    // After paying, ownership and price are read again so the bar switches to 进入学习.
    scope.launch { loadSubjectDetail(subjectId, subject, loggedIn, user, owned, canEnterStudy, priceFen) }
}

// Hero card at the top of the library detail view.
// It draws the cover (or an initial letter), the title, access and exam
// badges, tags, the exam note, and a row of summary statistics.

// === Hero card ===
// Card: left 96x128 cover + right (title + badges + tags + exam note),
// followed by a stat strip on a page-bg-filled band.
@Composable
private fun DetailHero(dto: SubjectDto, owned: Boolean) {
    // Supplies the card padding used here.
    val m = LocalAppMetrics.current
    // A blank resolved url means there is no cover, and the placeholder letter is drawn instead.
    val coverUrl = ApiConfig.assetUrl(dto.bookCoverUrl)
    Column(
        modifier = Modifier.fillMaxWidth().detailCard().padding(m.cardPadding),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 封面 - 96×128
        Box(
            modifier = Modifier
                .width(96.dp)
                .height(128.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(bookCoverColor(dto.id)),
        ) {
            // The bookCoverColor(dto.id) background shows behind the placeholder and while the
            // image loads. The placeholder is the first character of the name, so "高等数学" shows "高"
            // and an empty name shows "?".
            if (coverUrl.isNotBlank()) {
                AsyncImage(
                    model = coverUrl,
                    contentDescription = dto.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(
                    dto.name.firstOrNull()?.toString() ?: "?",
                    fontSize = 40.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    color = Color.White.copy(alpha = 0.4f),
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        }
        // 右侧信息
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // 标题 - 18sp Bold TextPrimary, 2-line clamp
            Text(
                dto.name,
                fontSize = 18.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                color = TextPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // 状态 - 12sp Medium, 已拥有 SuccessGreen / 免费体验 BrandBlue; 距考试 <=7 天 DangerRed
            if (owned || dto.isFreeExperience || (dto.daysUntilExam ?: -1) >= 0) {
                // The row appears only when some badge applies; for example, an unowned, non-free
                // subject with daysUntilExam null maps to -1 and gets no row.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Owned takes precedence, so an owned free subject shows "已拥有".
                    if (owned || dto.isFreeExperience) {
                        Text(
                            if (owned) "已拥有" else "免费体验",
                            fontSize = 12.sp,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                            color = if (owned) SuccessGreen else BrandBlue,
                        )
                    }
                    // Negative days mean the exam has passed, so no badge is shown. 0 reads as
                    // exam today. From 1 to 7 the badge is DangerRed, so 3 is red and 10 is
                    // BrandBlue.
                    dto.daysUntilExam?.takeIf { it >= 0 }?.let { d ->
                        Text(
                            if (d == 0) "今天考试" else "距考试 $d 天",
                            fontSize = 12.sp,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                            color = if (d <= 7) DangerRed else BrandBlue,
                        )
                    }
                }
            }
            // An empty tag list draws no tag row.
            if (dto.tags.isNotEmpty()) {
                SubjectTagRow(dto.tags)
            }
            // A blank exam note is skipped.
            dto.examDateNote?.takeIf { it.isNotBlank() }?.let { note ->
                Text(note, fontSize = 12.sp, color = TextMuted, lineHeight = 18.sp)
            }
        }
    }
    // 数据统计 - PageBg-filled band, radius 10
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(PageBg, RoundedCornerShape(10.dp))
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        // Always shown, even when the count is 0.
        DetailHeroStat(dto.resolvedQuestionCount.toString(), "题目")
        // A missing count object reads as 0 papers.
        DetailHeroStat((dto.count?.papers ?: 0).toString(), "试卷")
        // The exam date stat appears only when set, so the strip has two or three entries, spread
        // out by SpaceEvenly.
        dto.examDate?.let { DetailHeroStat(it, "考试日期") }
    }
    }
}

@Composable private fun DetailHeroStat(value: String, label: String) {
    // The value sits above its label, both centred.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(label, color = TextMuted, fontSize = 11.sp)
    }
}

/** 详情页分节标题：左侧蓝色竖条 + 半粗体标题。 */
@Composable private fun DetailSectionTitle(title: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The small blue bar is 4 by 14 dp with rounded ends.
        Box(Modifier.width(4.dp).height(14.dp).clip(RoundedCornerShape(2.dp)).background(BrandBlue))
        Spacer(Modifier.width(6.dp))
        Text(title, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 详情页分组卡片：白色圆角 + 描边。 */
private fun Modifier.detailCard(): Modifier =
    this.clip(PaopaoShapes.medium).background(Color.White).border(1.dp, CardBorder, PaopaoShapes.medium)

@Composable
private fun DetailHighlightsCard(highlights: List<String>) {
    val m = LocalAppMetrics.current
    Column(
        modifier = Modifier.fillMaxWidth().detailCard().padding(m.cardPadding),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        DetailSectionTitle("题库亮点")
        // Items go two per row, so 5 highlights make rows of 2, 2 and 1.
        highlights.chunked(2).forEach { pair ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                pair.forEach { text ->
                    Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The blue check mark sits before each highlight text.
                        Text("✓", color = BrandBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(text, color = TextPrimary, fontSize = 13.sp, lineHeight = 20.sp)
                    }
                }
                // A short last row keeps its items at half width
                repeat(2 - pair.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun DetailIntroCard(subject: SubjectDto) {
    val m = LocalAppMetrics.current
    // detailIntro is used unless it is null or blank, then description, then an empty string.
    val text = subject.detailIntro?.takeIf { it.isNotBlank() } ?: subject.description ?: ""
    // Lines are trimmed and empty ones dropped, so " a \n\n b " gives the lines "a" and "b".
    val lines = text.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
    Column(
        modifier = Modifier.fillMaxWidth().detailCard().padding(m.cardPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        DetailSectionTitle("科目介绍")
        // When nothing remains after filtering, fixed placeholder text is shown instead.
        if (lines.isEmpty()) Text("暂无详细介绍，开通后即可按实际上架内容练习。", color = TextMuted, fontSize = 13.sp)
        else lines.forEach { Text(it, color = TextPrimary, fontSize = 14.sp, lineHeight = 22.sp) }
    }
}

@Composable
private fun DetailImagesCard(urls: List<String>, onPreview: (String) -> Unit) {
    val metrics = LocalAppMetrics.current

    Column(
        modifier = Modifier.fillMaxWidth().detailCard().padding(metrics.cardPadding),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A plain heading rather than DetailSectionTitle, so this card has no blue bar.
        Text("题库展示", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // Two images per row; a short last row is padded with spacers.
        urls.chunked(2).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The unresolved url is passed to onPreview, and the dialog resolves it itself.
                row.forEach { url ->
                    AsyncImage(
                        model = ApiConfig.assetUrl(url),
                        contentDescription = null,
                        modifier = Modifier
                            .weight(1f)
                            .height(120.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .clickable { onPreview(url) },
                        contentScale = ContentScale.Crop,
                    )
                }
                // Adds 0 spacers for a full row and 1 for a trailing single image.
                repeat(2 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun DetailTextCard(title: String, text: String) {
    val metrics = LocalAppMetrics.current

    // The title and one block of body text, with the same card styling as the other sections.
    Column(
        modifier = Modifier.fillMaxWidth().detailCard().padding(metrics.cardPadding),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        DetailSectionTitle(title)
        Text(text, color = TextPrimary, fontSize = 14.sp, lineHeight = 22.sp)
    }
}

/**
 * Chooses the bottom action area: nothing, a disabled placeholder, a single study button, or trial
 * and buy buttons with the VIP note.
 */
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
    // Only an exact count of 0 counts as having no questions.
    val hasNoQuestions = subject.resolvedQuestionCount == 0
    // Prices are whole fen, shown in yuan without trailing zeros: 1990 shows as "¥19.9". A
    // null, zero or negative price gives no trailing text on the buy button.
    val priceLabel = priceFen?.takeIf { it > 0 }?.let(::yuanText)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Branch order decides the result. Because loadDetail sets canEnterStudy only when a
        // subject is owned, free or has questions, the placeholder branch is reached only by free
        // subjects with no questions. When canEnterStudy is false the padded white column stays
        // empty.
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
            // Owners get a single full-width button.
            owned -> {
                PrimaryButton(
                    "进入学习",
                    {
                        // A null or blank content bank id shows the snackbar instead of
                        // navigating.
                        val contentId = subject.contentBankId
                        if (!contentId.isNullOrBlank()) {
                            // onGoStudy here is the wrapper built in subjectDetailBody, which
                            // checks access again before navigating.
                            scope.launch { goStudyFlow(contentId, onGoStudy) }
                        } else {
                            scope.launch { notReadyFlow(snack) }
                        }
                    },
                    fillWidth = true,
                )
            }
            else -> {
                // Free subjects read "免费体验" and others "进入体验"; the button behaves the same either
                // way.
                val experienceLabel = if (subject.isFreeExperience) "免费体验" else "进入体验"
                Text(
                    "首次购买科目赠送 6 个月 VIP（价值 ¥8/月）：题目优化与解析增强 + 每月 1 张补签卡，仅首购一次",
                    color = TextMuted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
                // The two buttons split the width equally.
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
                    // Logged-out users are sent to login first; otherwise onBuy opens the pay
                    // sheet.
                    PrimaryButton(
                        "立即购买",
                        { if (!loggedIn) onNeedLogin() else onBuy() },
                        modifier = Modifier.weight(1f),
                        fillWidth = true,
                        priceText = priceLabel,
                    )
                }
            }
        }
    }
}

/**
 * Calls the callback directly inside the coroutine that launched it.
 */
private suspend fun goStudyFlow(contentBankId: String, onGoStudy: (String) -> Unit) {
    onGoStudy(contentBankId)
}

/**
 * showSnackbar suspends until the message is dismissed or times out; the study click also
 * dismisses it.
 */
private suspend fun notReadyFlow(state: SnackbarHostState) {
    state.showSnackbar("内容筹备中")
}

/**
 * Decides ownership. With no user, only the active membership ids count. A system admin owns every
 * subject. A subject admin owns only subjects in their managedSubjects. Anyone else falls back to
 * memberships.
 */
private fun isSubjectOwned(subjectId: String, user: AuthUser?, ownedIds: Set<String>): Boolean {
    if (user == null) return ownedIds.contains(subjectId)
    // Upper-casing lets "system_admin" match; the contains checks also accept role strings with
    // the Chinese labels.
    val role = user.role.uppercase()
    if (role == "SYSTEM_ADMIN" || role.contains("系统管理员")) return true
    // For example, a SUBJECT_ADMIN managing "s1" owns "s1" but needs a membership for "s2".
    if ((role == "SUBJECT_ADMIN" || role.contains("科目管理员")) &&
        user.managedSubjects.contains(subjectId)
    ) {
        return true
    }
    return ownedIds.contains(subjectId)
}
