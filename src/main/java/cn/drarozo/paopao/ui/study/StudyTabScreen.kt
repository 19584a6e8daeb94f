/*
 * Renders the study tab by reading the study view model's UI state together with the session's
 * login flag, token and chosen bank id, and reloading the dashboard whenever login or bank
 * changes. From that state it shows one of four faces: a loading box, an error with retry, a
 * subject prompt while no bank is loaded, or the dashboard under pull to refresh. The dashboard
 * stacks an overview, weekly stats, a check-in card, a module grid and, for logged-in users on
 * catalogue banks, a community feed. A module key from studyModules is turned into a route by
 * moduleRoute and into an icon by moduleIcon, so a new key belongs in all three; otherwise it
 * falls through to the community route and forum icon. Whether the prompt is showing is reported
 * upward through onSubjectContextChange, and false is reported again when the screen leaves
 * composition.
 */
package cn.drarozo.paopao.ui.study

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.HistoryEdu
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Shuffle
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.Today
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.drarozo.paopao.data.BankDto
import cn.drarozo.paopao.ui.SessionViewModel
import cn.drarozo.paopao.ui.components.ErrorRetry
import cn.drarozo.paopao.ui.components.GhostButton
import cn.drarozo.paopao.ui.components.LoadingBox
import cn.drarozo.paopao.ui.components.PaopaoCard
import cn.drarozo.paopao.ui.components.PaopaoPullToRefreshBox
import cn.drarozo.paopao.ui.components.PrimaryButton
import cn.drarozo.paopao.ui.components.StatCell
import cn.drarozo.paopao.ui.layout.LocalAppMetrics
import cn.drarozo.paopao.ui.navigation.Routes
import cn.drarozo.paopao.ui.testing.TestTags
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 学习 tab：当前题库的学习看板（概览、打卡、功能模块、题友动态）；未选科目时引导先选科目。
 */
@Composable
fun StudyScreen(
    onGoLogin: () -> Unit,
    onOpenBanks: () -> Unit,
    onOpenReport: () -> Unit,
    onFeature: (route: String) -> Unit,
    onSubjectContextChange: (Boolean) -> Unit,
    sessionVm: SessionViewModel = viewModel(),
    studyVm: StudyViewModel = viewModel(),
) {
    val ui by studyVm.ui.collectAsStateWithLifecycle()
    // Kept as a State rather than a delegated value so click and refresh lambdas read the login
    // flag at the moment they run, and so refreshStudyData can be handed the State itself.
    val loggedIn = sessionVm.loggedIn.collectAsStateWithLifecycle()
    val token by sessionVm.token.collectAsStateWithLifecycle()
    val examId by sessionVm.examId.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Drives the spinner of the pull-to-refresh box and is passed to refreshStudyData together
    // with the bank id.
    val refreshing = remember { mutableStateOf(false) }
    val metrics = LocalAppMetrics.current

    // Every change of login or chosen bank reloads the dashboard.
    LaunchedEffect(loggedIn.value, examId) { studyVm.load(loggedIn.value, examId) }
    val bank = ui.bank
    // While the subject prompt is shown the main bar stays hidden.
    val picking = !ui.loading && bank == null
    // Runs again on each flip of picking, so the parent receives true when the subject prompt
    // appears and false once a bank has loaded.
    LaunchedEffect(picking) { onSubjectContextChange(picking) }
    // On leaving composition the parent is told false, so a hidden main bar is not left hidden on
    // other tabs.
    DisposableEffect(Unit) { onDispose { onSubjectContextChange(false) } }

    Box(Modifier.fillMaxSize().background(PageBg)) {
        // Branch order matters because a loaded bank always wins: once bank is non-null, later
        // loading or error states keep the dashboard on screen. Without a bank, loading beats
        // error, and the prompt shows only when neither applies.
        when {
            bank == null && ui.loading -> LoadingBox()
            // The elvis only satisfies the String parameter; this branch is entered only when
            // ui.error is non-null.
            bank == null && ui.error != null -> ErrorRetry(ui.error ?: "", Modifier.fillMaxSize()) {
                studyVm.retry(loggedIn.value, examId)
            }
            // Picking a bank writes the session's examId, which re-keys the LaunchedEffect above
            // and loads the dashboard for that bank.
            bank == null -> SubjectPrompt(
                loggedIn = loggedIn.value,
                banks = ui.banks,
                onGoLogin = onGoLogin,
                onOpenGuide = { onFeature(Routes.SubjectGuide) },
                onOpenBanks = onOpenBanks,
                onPickBank = { sessionVm.setExamId(it.id) },
                onFeature = onFeature,
            )
            else -> PaopaoPullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = { scope.launch { refreshStudyData(studyVm, bank.id, refreshing, loggedIn) } },
                modifier = Modifier.fillMaxSize(),
            ) {
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(metrics.pagePadding),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // 概览
                    PaopaoCard {
                        // Overview card with the bank name and exam date, a switch button, the
                        // streak line and four headline stat cells.
                        Column(Modifier.padding(metrics.cardPadding), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // Long bank names are capped at two lines with an ellipsis, so
                                    // the switch button keeps its place on the right.
                                    Text(bank.name, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                    // A null examDate shows the not-set text instead of a date.
                                    Text(ui.examDate?.let { "考试日期 $it" } ?: "未设置考试日期", color = TextMuted, fontSize = 13.sp)
                                }
                                // Switching is started on the view model with the current login
                                // flag read at tap time.
                                TextButton(onClick = { studyVm.beginSwitch(loggedIn.value) }) { Text("切换题库", color = BrandBlue) }
                            }
                            Text("${ui.userName}，已连续打卡 ${ui.checkinStreak} 天", color = TextPrimary, fontSize = 14.sp)
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                                StatCell(ui.heroTotal, "累计做题")
                                StatCell(ui.heroAccuracy, "正确率")
                                StatCell(ui.heroProgress, "完成进度")
                                StatCell(ui.heroToday, "今日学习")
                            }
                        }
                    }
                    // 本周数据
                    PaopaoCard {
                        Column(Modifier.padding(metrics.cardPadding), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text("本周练习", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            // The four weekly stats are split into rows of studyStatColumns cells;
                            // for example 2 gives two rows of two and 3 gives a row of three and a
                            // row of one. Because each cell is weighted with no filler, a lone
                            // last cell spans the full width. Kotlin's chunked needs a positive
                            // size, so studyStatColumns must be at least 1.
                            listOf(ui.totalText to "做题数", ui.accText to "正确率", ui.doneText to "已做/总题", ui.todayText to "今日做题")
                                .chunked(metrics.studyStatColumns).forEach { row ->
                                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                                        row.forEach { (value, label) -> Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { StatCell(value, label) } }
                                    }
                                }
                        }
                    }
                    // 每日打卡
                    PaopaoCard {
                        Row(Modifier.padding(metrics.cardPadding), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("每日打卡", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                Text("完成今日做题目标后即可打卡", color = TextMuted, fontSize = 12.sp)
                            }
                            // A logged-out tap goes to login instead; a logged-in tap runs the
                            // check-in and then reloads the dashboard with this bank's id.
                            PrimaryButton(
                                "打卡",
                                {
                                    // The result shows as a toast, which belongs on the main thread.
                                    if (!loggedIn.value) onGoLogin() else scope.launch(Dispatchers.Main) {
                                        // Passes the session token, or an empty string when it is
                                        // null; the login check above runs first.
                                        checkinAndShowResult(token.orEmpty(), context)
                                        // The streak shown in the overview is read again after the check-in.
                                        studyVm.load(loggedIn.value, bank.id)
                                    }
                                },
                                compact = true,
                            )
                        }
                    }
                    // 功能模块
                    val modules = studyModules(bank)
                    PaopaoCard {
                        Column(Modifier.padding(vertical = metrics.cardPadding), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                            // Modules are laid out in rows of moduleColumns, and each cell takes
                            // an equal weight.
                            modules.chunked(metrics.moduleColumns).forEach { row ->
                                Row(Modifier.fillMaxWidth()) {
                                    row.forEach { module ->
                                        Column(
                                            modifier = Modifier.weight(1f).testTag(TestTags.studyModule(module.key)).clickable {
                                                // The report module opens through its own callback,
                                                // so moduleRoute never receives the report key;
                                                // every other key is mapped there with the feed's
                                                // exam id.
                                                if (module.key == "report") onOpenReport() else onFeature(moduleRoute(module.key, bank, ui.feedExamId))
                                            },
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                            verticalArrangement = Arrangement.spacedBy(6.dp),
                                        ) {
                                            // A tinted circle of moduleIcon size holds the key's
                                            // icon; the text below it carries the name, so the
                                            // icon has no content description.
                                            Box(Modifier.size(metrics.moduleIcon).background(BrandBlue.copy(alpha = 0.12f), CircleShape), contentAlignment = Alignment.Center) {
                                                Icon(moduleIcon(module.key), contentDescription = null, tint = BrandBlue)
                                            }
                                            Text(module.title, color = TextPrimary, fontSize = 12.sp)
                                        }
                                    }
                                    // Pads a short last row with weighted spacers so its cells
                                    // keep the width of full rows. For example, 10 modules in 4
                                    // columns gives rows of 4, 4 and 2, and the last row gets 2
                                    // spacers; a DIY bank's 8 modules fill two rows with none.
                                    repeat(metrics.moduleColumns - row.size) { Spacer(Modifier.weight(1f)) }
                                }
                            }
                        }
                    }
                    // 题友动态
                    if (loggedIn.value && !bank.isDiy) {
                        // The feed card appears only for logged-in users on non-DIY banks,
                        // matching studyModules, which leaves out news and community for DIY
                        // banks.
                        PaopaoCard {
                            Column(Modifier.padding(metrics.cardPadding), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("题友动态", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                                    // The more button opens the community route for the exam id
                                    // carried in the UI state.
                                    TextButton(onClick = { onFeature(Routes.community(ui.feedExamId)) }) { Text("更多", color = BrandBlue) }
                                }
                                when {
                                    // A feed error outranks an empty list. Retry reloads through
                                    // the view model with this bank's id, and the button's label
                                    // is the shared lambda from StudyScreenSingletons.
                                    ui.feedError != null -> TextButton(
                                        onClick = { studyVm.retry(loggedIn.value, bank.id) },
                                        content = StudyScreenSingletons.FeedRetryLabel,
                                    )
                                    // Shown only when the feed loaded without error and returned
                                    // no topics.
                                    ui.messages.isEmpty() -> Text("暂无动态", color = TextMuted, fontSize = 13.sp)
                                    else -> ui.messages.forEach { topic ->
                                        Column(
                                            Modifier.fillMaxWidth().clickable { onFeature(Routes.communityTopic(topic.id)) }.padding(vertical = 6.dp),
                                            verticalArrangement = Arrangement.spacedBy(2.dp),
                                        ) {
                                            // Each topic title stays on one line, and a tap opens
                                            // that topic's community route.
                                            Text(topic.title, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                            // Blank summaries are skipped, so title-only topics
                                            // take a single line.
                                            if (topic.summary.isNotBlank()) {
                                                Text(topic.summary, color = TextMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Shown while no bank is chosen: log in, pick one of my banks, or open the subject guide, library or exam picker. */
@Composable
private fun SubjectPrompt(
    loggedIn: Boolean,
    banks: List<BankDto>,
    onGoLogin: () -> Unit,
    onOpenGuide: () -> Unit,
    onOpenBanks: () -> Unit,
    onPickBank: (BankDto) -> Unit,
    onFeature: (route: String) -> Unit,
) {
    // Laid out like the dashboard, with the same page padding and a vertical scroll.
    val metrics = LocalAppMetrics.current
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(metrics.pagePadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("选择你的学习科目", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("选好科目后，这里会显示你的学习进度和练习入口", color = TextMuted, fontSize = 13.sp)
        // Logged-out users get only a login button and a guide button, then return early, so the
        // catalogue buttons and bank list are never built for them.
        if (!loggedIn) {
            PrimaryButton("登录后开始学习", onGoLogin, fullWidth = true)
            GhostButton("先看看有哪些科目", onOpenGuide, fullWidth = true)
            // Returns from the Column's content lambda only, ending this layout branch.
            return@Column
        }
        PrimaryButton("选择科目", onOpenGuide, fullWidth = true)
        GhostButton("科目库", { onFeature(Routes.Library) }, fullWidth = true)
        GhostButton("选择考试", { onFeature(Routes.CertificatePicker) }, fullWidth = true)
        // The heading and bank list appear only when the user holds at least one bank; the manage
        // button below shows either way.
        if (banks.isNotEmpty()) {
            Text("我的题库", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            banks.forEach { bank ->
                PaopaoCard(onClick = { onPickBank(bank) }) {
                    Column(Modifier.padding(metrics.cardPadding), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(bank.name, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        // Trial status is checked first, so a bank that is both trial and DIY is
                        // labelled as trial.
                        Text(if (bank.trial) "体验中" else if (bank.isDiy) "自建题库" else "已开通", color = TextMuted, fontSize = 12.sp)
                    }
                }
            }
        }
        GhostButton("管理我的题库", onOpenBanks, fullWidth = true)
    }
}

/** The module grid of a bank; news and community belong to catalogue subjects only. */
private fun studyModules(bank: BankDto): List<StudyModule> = buildList {
    // Insertion order is the grid's reading order, from left to right and then top to bottom.
    add(StudyModule("chapters", "章节练习"))
    add(StudyModule("mock", "模拟考试"))
    add(StudyModule("real", "历年真题"))
    add(StudyModule("random", "随机练习"))
    add(StudyModule("daily", "每日一练"))
    add(StudyModule("wrong", "错题本"))
    add(StudyModule("favorites", "我的收藏"))
    add(StudyModule("report", "学习报告"))
    // Catalogue banks get 10 modules and DIY banks get 8, since news and community need a
    // catalogue subject.
    if (!bank.isDiy) {
        add(StudyModule("news", "考试资讯"))
        add(StudyModule("community", "题友圈"))
    }
}

/**
 * Every module other than news and community routes by the bank id. Any key not listed, community
 * included, falls to the community route with the feed exam id. News routes by subject id, with a
 * null subjectId passed through orEmpty().
 */
private fun moduleRoute(key: String, bank: BankDto, feedExamId: String): String = when (key) {
    "chapters" -> Routes.chapters(bank.id)
    "mock" -> Routes.papers(bank.id, "MOCK")
    "real" -> Routes.papers(bank.id, "REAL")
    "random" -> Routes.randomSetup(bank.id)
    "daily" -> Routes.daily(bank.id)
    "wrong" -> Routes.wrongbook(bank.id)
    "favorites" -> Routes.favorites(bank.id)
    "news" -> Routes.news(bank.subjectId.orEmpty())
    else -> Routes.community(feedExamId)
}

/**
 * Mirrors moduleRoute's key set, with unknown keys falling to the forum icon, so a key missing
 * here still renders.
 */
private fun moduleIcon(key: String): ImageVector = when (key) {
    "chapters" -> Icons.Outlined.MenuBook
    "mock" -> Icons.Outlined.Assignment
    "real" -> Icons.Outlined.HistoryEdu
    "random" -> Icons.Outlined.Shuffle
    "daily" -> Icons.Outlined.Today
    "wrong" -> Icons.Outlined.ErrorOutline
    "favorites" -> Icons.Outlined.StarBorder
    "report" -> Icons.Outlined.BarChart
    "news" -> Icons.Outlined.Campaign
    else -> Icons.Outlined.Forum
}
