/*
 * Runs the on-screen side of a practice session whose questions, answers and timer live in
 * PracticeViewModel. PracticeScreen collects the VM's ui and settings flows and the skin key from
 * the app's practiceView store. It then shows a loading box, an error with retry, the result view,
 * or a question pager above a bottom bar. QuestionPager keeps the pager page and the VM index in
 * step through two effects. Each QuestionPage reads the live draft for the current index or the
 * saved slot in answerMap for any other page. Taps go to VM methods, and the VM's sheetOpen,
 * settingsOpen and reportOpen flags decide which overlay sheets and dialogs are shown.
 */
package cn.drarozo.paopao.ui.practice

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.PracticeJudge
import cn.drarozo.paopao.data.PracticeViewStore
import cn.drarozo.paopao.data.QuestionDto
import cn.drarozo.paopao.ui.components.ErrorRetry
import cn.drarozo.paopao.ui.components.FilterPill
import cn.drarozo.paopao.ui.components.GhostButton
import cn.drarozo.paopao.ui.components.LoadingBox
import cn.drarozo.paopao.ui.components.PaopaoCard
import cn.drarozo.paopao.ui.components.PaopaoDialog
import cn.drarozo.paopao.ui.components.PaopaoTopBar
import cn.drarozo.paopao.ui.components.PrimaryButton
import cn.drarozo.paopao.ui.components.QuestionTypeTag
import cn.drarozo.paopao.ui.testing.TestTags
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.CardBorder
import cn.drarozo.paopao.ui.theme.DangerRed
import cn.drarozo.paopao.ui.theme.OptionCorrectBg
import cn.drarozo.paopao.ui.theme.OptionSelectedBg
import cn.drarozo.paopao.ui.theme.OptionWrongBg
import cn.drarozo.paopao.ui.theme.SheetAnswered
import cn.drarozo.paopao.ui.theme.SheetHist
import cn.drarozo.paopao.ui.theme.SheetUnanswered
import cn.drarozo.paopao.ui.theme.SuccessGreen
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary

/**
 * 刷题页：章节 / 试卷（练习、模考、真题）/ 随机 / 每日一练 / 错题 / 收藏 / 组卷 / 继续上次。
 * 题目、作答与计时都在 [PracticeViewModel]；本页只负责展示与把操作交给它。
 */
@Composable
fun PracticeScreen(
    mode: String,
    subjectId: String,
    chapterId: String,
    paperId: String,
    from: String,
    type: String,
    startId: String,
    sort: String,
    asExam: Boolean,
    fresh: Boolean,
    onBack: () -> Unit,
    vm: PracticeViewModel = viewModel(),
) {
    // Keeps the State holder as well as its value, because QuestionPager passes the holder itself
    // to syncPagerToState instead of this composition's snapshot.
    val uiState = vm.ui.collectAsStateWithLifecycle()
    val ui = uiState.value
    val settings by vm.practiceSettings.collectAsStateWithLifecycle()
    // The skin setting comes from the application's practiceView store, not from the VM; its
    // setSkin is passed straight to the settings sheet below.
    val practiceView = (LocalContext.current.applicationContext as PaopaoApp).practiceView
    val skinKey by practiceView.skin.collectAsStateWithLifecycle()
    // Any key other than the three named skins falls back to the default PracticeSkin().
    val skin = practiceSkinOf(skinKey)
    // 交卷 / 完成后先看成绩；点「查看解析」再回到题目
    var reviewing by remember { mutableStateOf(false) }

    // One lambda holds all route arguments, so the first-load effect and the retry button issue
    // exactly the same load call.
    val reload = {
        vm.load(mode, subjectId, chapterId, paperId, from, type, startId, sort, asExam, fresh)
    }
    // 同一个 VM 只加载一次：回到本页（如配置变更）时沿用已有的练习现场
    LaunchedEffect(mode, subjectId, chapterId, paperId, from, type, startId, sort, asExam, fresh) {
        // An empty vm.mode is the only test for "not loaded yet", so a VM that already has a mode
        // is never reloaded by this effect.
        if (vm.mode.isEmpty()) reload()
    }
    // 离开页面时保存快照、上报进度与学习时长
    DisposableEffect(vm) { SnapshotOnDispose(vm) }

    // getOrNull gives null on an empty list or an out-of-range index, and that hides the report
    // and answer-card buttons.
    val current = ui.questions.getOrNull(ui.index)
    // A session is done either with a scored summary or with finished set and no summary; both
    // cases go to the same ResultView.
    val done = ui.summary != null || ui.finished
    Scaffold(
        topBar = {
            PaopaoTopBar(practiceTitle(vm.mode.ifEmpty { mode }, ui.paperTitle), onBack, containerColor = skin.cardBg) {
                // The countdown shows only while the VM wants a timer and the session is not done.
                // Below 300 seconds it turns red; for example, 299 shows "04:59" in DangerRed.
                if (vm.showTimer && !done) {
                    Text(
                        formatSeconds(ui.remainSec),
                        color = if (ui.remainSec < 300) DangerRed else TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(horizontal = 4.dp),
                    )
                    // The pause toggle exists only when the VM allows pausing; while paused its
                    // icon becomes play.
                    if (vm.canPause) {
                        IconButton(onClick = vm::togglePause) {
                            Icon(
                                if (ui.paused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                                contentDescription = if (ui.paused) "继续" else "暂停",
                            )
                        }
                    }
                }
                if (current != null) {
                    IconButton(onClick = { vm.reportAt(current.id) }) { PracticeScreenSingletons.reportIcon() }
                    IconButton(onClick = { vm.setSheetOpen(true) }) { PracticeScreenSingletons.answerCardIcon() }
                }
                IconButton(onClick = { vm.setSettingsOpen(true) }) { PracticeScreenSingletons.settingsIcon() }
            }
        },
        containerColor = skin.pageBg,
    ) { pad ->
        val body = Modifier.fillMaxSize().padding(pad)
        // The order of these branches matters. Loading wins over everything, and an empty list
        // shows the error text or a default text with retry. The result view is reached only when
        // questions exist and reviewing is false.
        when {
            ui.loading -> LoadingBox(body)
            ui.questions.isEmpty() -> ErrorRetry(ui.error ?: "暂无题目", body) { reload() }
            // Review moves to the chosen index, calls resyncCurrentSlot after goTo, and sets
            // reviewing so the pager comes back. Retry clears reviewing first, so the next
            // completion lands on the result view again.
            done && !reviewing -> ResultView(
                ui = ui,
                vm = vm,
                skin = skin,
                modifier = body,
                onReview = { index ->
                    vm.goTo(index)
                    vm.resyncCurrentSlot()
                    reviewing = true
                },
                onRetry = {
                    reviewing = false
                    vm.retryExam()
                },
                onBack = onBack,
            )
            else -> Column(body) {
                // weight(1f) gives the pager all the height left after the bottom bar is measured.
                QuestionPager(ui, uiState, vm, skin, Modifier.weight(1f))
                BottomBar(
                    ui = ui,
                    vm = vm,
                    skin = skin,
                    done = done,
                    onShowResult = { reviewing = false },
                )
            }
        }
    }

    // These overlays sit outside the Scaffold and depend only on ui flags, so they can open over
    // any branch, including loading.
    if (ui.sheetOpen) AnswerSheet(ui, vm)
    if (ui.settingsOpen) {
        // Each toggle is written through updatePracticeSetting with a lambda that sets the field;
        // the skin bypasses the VM and goes to practiceView.
        SettingsSheet(
            instantReveal = settings.practice.instantReveal,
            autoNext = settings.practice.autoNext,
            fontSize = settings.practice.fontSize,
            skinKey = skinKey,
            onDismiss = { vm.setSettingsOpen(false) },
            onInstantReveal = { v -> vm.updatePracticeSetting { it.practice.instantReveal = v } },
            onAutoNext = { v -> vm.updatePracticeSetting { it.practice.autoNext = v } },
            onFontSize = { v -> vm.updatePracticeSetting { it.practice.fontSize = v } },
            onSkin = practiceView::setSkin,
        )
    }
    if (ui.reportOpen) ReportDialog(ui, vm)
}

/** 题目分页：左右滑动切题，页码与 VM 的 index 双向同步。 */
@Composable
private fun QuestionPager(
    ui: PracticeUiState,
    uiState: androidx.compose.runtime.State<PracticeUiState>,
    vm: PracticeViewModel,
    skin: PracticeSkin,
    modifier: Modifier,
) {
    // initialPage is used only when the pager state is first created; later moves come from the
    // effect keyed on ui.index. The page count is read from ui.questions.size.
    val pagerState = rememberPagerState(initialPage = ui.index) { ui.questions.size }
    // Keyed on the pager state, so it starts once per pager and passes the VM along with it.
    LaunchedEffect(pagerState) { collectPagerPage(pagerState, vm) }
    // Restarts on every index change, so moves driven by the VM (buttons, answer card, review)
    // reach the pager.
    LaunchedEffect(ui.index) { syncPagerToState(pagerState, uiState) }
    // A pause counts only when the VM allows pausing; then swiping is turned off and the overlay
    // below covers the page.
    val pausedNow = ui.paused && vm.canPause
    Box(modifier.fillMaxWidth()) {
        // Pages are keyed by question id, so page state follows the question and not its position.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = !pausedNow,
            key = { ui.questions[it].id },
        ) { page ->
            QuestionPage(page, ui.questions[page], ui, vm, skin)
        }
        // The overlay fills the box with the opaque page colour, so no question text shows through
        // while paused.
        if (pausedNow) {
            Column(
                Modifier.fillMaxSize().background(skin.pageBg),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("考试已暂停", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                PrimaryButton(text = "继续答题", onClick = vm::togglePause)
            }
        }
    }
}

/**
 * Draws one question: a header card, an input that depends on the type, an optional submit button
 * and, once revealed, the answer panel.
 */
@Composable
private fun QuestionPage(
    page: Int,
    q: QuestionDto,
    ui: PracticeUiState,
    vm: PracticeViewModel,
    skin: PracticeSkin,
) {
    // 当前题读 VM 的作答草稿，其余页读已保存的作答
    val isCurrent = page == ui.index
    // answerMap is indexed by page position, not by question id.
    val slot = ui.answerMap[page]
    val selected = if (isCurrent) ui.selected else slot?.selected.orEmpty()
    val judgeVal = if (isCurrent) ui.judgeVal else slot?.judgeVal
    val fill = if (isCurrent) ui.fill else slot?.fill.orEmpty()
    // A missing slot counts as not revealed, because null == true is false.
    val revealed = if (isCurrent) ui.revealed else slot?.revealed == true
    val correct = if (isCurrent) ui.lastCorrect else slot?.correct
    // 成绩出来后的解析模式里，未作答的题也显示答案
    val showAnswer = (revealed || ui.summary != null) && vm.canRevealNow
    // Every page other than ui.index is read-only. The current page is also locked once revealed,
    // after the paper is submitted, or once a summary exists. A page swiped into view accepts
    // input only after the index points at it.
    val locked = !isCurrent || revealed || ui.paperSubmitted || ui.summary != null
    // The when below matches only SINGLE, MULTIPLE, JUDGE, FILL and SHORT; any other normalized
    // type shows no input at all.
    val t = PracticeJudge.normalizeType(q.type)
    // The scale applies to the question text, options, answer and analysis; the page counter and
    // AI lines keep fixed sizes.
    val scale = ui.fontSizeScale

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PaopaoCard {
            Column(Modifier.background(skin.cardBg).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    QuestionTypeTag(q.type)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "${page + 1}/${ui.questions.size}",
                        color = TextMuted,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f),
                    )
                    val fav = q.id in ui.favIds
                    IconButton(onClick = { vm.toggleFavoriteAt(q.id) }, modifier = Modifier.size(32.dp)) {
                        Icon(
                            if (fav) Icons.Filled.Star else Icons.Filled.StarBorder,
                            contentDescription = if (fav) "取消收藏" else "收藏",
                            tint = if (fav) Color(0xFFF5A623) else TextMuted,
                        )
                    }
                }
                // Scale 1.2, for example, gives 19.2sp text on a 28.8sp line height.
                Text(q.displayText, color = TextPrimary, fontSize = (16 * scale).sp, lineHeight = (24 * scale).sp)
            }
        }

        // FILL and SHORT both edit the same fill draft through setFill; they differ only in
        // single-line versus four-line input and in test tag.
        when (t) {
            "SINGLE", "MULTIPLE" -> {
                // The answer is turned into a set of option indices, so each option needs only a
                // membership check.
                val answerIdx = PracticeJudge.choiceLetters(q.answer).toSet()
                q.options.forEachIndexed { idx, text ->
                    val isSel = idx in selected
                    // Colour order matters. With answer indices {1} and picks {0, 1}, option 1
                    // shows OptionCorrectBg, option 0 shows OptionWrongBg, and OptionSelectedBg
                    // appears only before reveal.
                    val bg = when {
                        showAnswer && idx in answerIdx -> OptionCorrectBg
                        showAnswer && isSel -> OptionWrongBg
                        isSel -> OptionSelectedBg
                        else -> skin.cardBg
                    }
                    val shape = RoundedCornerShape(10.dp)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(shape)
                            .background(bg)
                            .border(1.dp, if (isSel) BrandBlue else CardBorder, shape)
                            .clickable(enabled = !locked) { vm.selectOption(idx, t == "MULTIPLE") }
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The option letter comes from the index through PracticeJudge.letter, in
                        // the same order as q.options.
                        Text(
                            PracticeJudge.letter(idx),
                            color = if (isSel) BrandBlue else TextMuted,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = (15 * scale).sp,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(text, color = TextPrimary, fontSize = (15 * scale).sp)
                    }
                }
            }
            "JUDGE" -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // True is stored as 1 and false as 0; a null judgeVal highlights neither pill. The
                // lock is checked inside onClick, so locked pills still look active but ignore
                // taps.
                listOf(1 to "正确", 0 to "错误").forEach { (v, label) ->
                    FilterPill(
                        text = label,
                        selected = judgeVal == v,
                        onClick = { if (!locked) vm.setJudge(v) },
                        large = true,
                    )
                }
            }
            "FILL" -> OutlinedTextField(
                value = fill,
                onValueChange = vm::setFill,
                enabled = !locked,
                singleLine = true,
                placeholder = PracticeScreenSingletons.answerPlaceholder,
                modifier = Modifier.fillMaxWidth().testTag(TestTags.PRACTICE_FILL_INPUT),
            )
            "SHORT" -> OutlinedTextField(
                value = fill,
                onValueChange = vm::setFill,
                enabled = !locked,
                minLines = 4,
                placeholder = PracticeScreenSingletons.multilineAnswerPlaceholder,
                modifier = Modifier.fillMaxWidth().testTag(TestTags.PRACTICE_SHORT_INPUT),
            )
        }

        // 多选、填空、简答，以及关闭即时反馈时的单选 / 判断，需要手动提交
        if (isCurrent && !locked && vm.canRevealNow &&
            PracticeJudge.isAnswered(q.type, fill, selected, judgeVal)
        ) {
            // Shown only for the current, unlocked page, when the VM may reveal answers and
            // isAnswered accepts the draft. It passes advance = false and forceReveal = true.
            GhostButton(
                text = "提交答案",
                onClick = { vm.submitCurrent(advance = false, forceReveal = true) },
                fullWidth = true,
                tintedBorder = true,
            )
        }

        if (showAnswer) {
            PaopaoCard {
                Column(Modifier.background(skin.panelBg).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A null result, as when a page has no saved slot, shows no verdict line; the
                    // correct answer still shows.
                    when (correct) {
                        true -> Text("回答正确", color = SuccessGreen, fontWeight = FontWeight.SemiBold)
                        false -> Text("回答错误", color = DangerRed, fontWeight = FontWeight.SemiBold)
                        null -> Unit
                    }
                    // A null answer leaves the label with nothing after it.
                    Text("正确答案：${q.answer.orEmpty()}", color = TextPrimary, fontSize = (14 * scale).sp)
                    if (!q.analysis.isNullOrBlank()) {
                        Text("解析：${q.analysis}", color = TextMuted, fontSize = (14 * scale).sp, lineHeight = (21 * scale).sp)
                    }
                    // AI results are keyed by question id. While loading, only the placeholder
                    // shows; after that, a verdict shows only when correct is non-null, and a
                    // comment only when it is not blank.
                    ui.aiJudge[q.id]?.let { ai ->
                        if (ai.loading) {
                            Text("AI 判分中…", color = TextMuted, fontSize = 13.sp)
                        } else {
                            ai.correct?.let {
                                Text(
                                    if (it) "AI 判定：正确" else "AI 判定：错误",
                                    color = if (it) SuccessGreen else DangerRed,
                                    fontSize = 13.sp,
                                )
                            }
                            if (ai.comment.isNotBlank()) Text(ai.comment, color = TextPrimary, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Bottom strip with a message line and prev / end-action / next buttons; the end action changes
 * with done and the VM's sessionEnd.
 */
@Composable
private fun BottomBar(
    ui: PracticeUiState,
    vm: PracticeViewModel,
    skin: PracticeSkin,
    done: Boolean,
    onShowResult: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().background(skin.cardBg).padding(horizontal = 16.dp, vertical = 10.dp)) {
        // The error takes priority over the tip, and only an error is coloured red.
        val message = ui.error ?: ui.tip
        if (!message.isNullOrBlank()) {
            Text(
                message,
                color = if (ui.error != null) DangerRed else TextMuted,
                fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Disabled on the first question; otherwise vm.prev handles the move.
            GhostButton(
                text = "上一题",
                onClick = vm::prev,
                enabled = ui.index > 0,
                compact = true,
                modifier = Modifier.weight(1f).testTag(TestTags.PRACTICE_PREV),
            )
            // Read once per composition; it picks both the label and the action below.
            val end = vm.sessionEnd
            PrimaryButton(
                text = when {
                    // Done with a summary shows "成绩", done without one shows "完成"; before that,
                    // only Submit shows "交卷".
                    done -> if (ui.summary != null) "成绩" else "完成"
                    end == PracticeViewModel.SessionEnd.Submit -> "交卷"
                    else -> "完成"
                },
                onClick = {
                    when {
                        // When done, the button only clears reviewing, which brings ResultView
                        // back. Summarize calls finishPractice, and any other end that is not
                        // Submit calls finishChapterPaper.
                        done -> onShowResult()
                        end == PracticeViewModel.SessionEnd.Submit -> vm.submitPaper()
                        end == PracticeViewModel.SessionEnd.Summarize -> vm.finishPractice()
                        else -> vm.finishChapterPaper()
                    }
                },
                loading = ui.submitting,
                compact = true,
                modifier = Modifier.weight(1f).testTag(TestTags.PRACTICE_END_ACTION),
            )
            // Disabled only on the last page while done; for example, with 10 questions it is off
            // at index 9 in review. Before that, vm.next decides what happens on the last page.
            GhostButton(
                text = "下一题",
                // 看解析时只翻页（VM 的 next 在出成绩后不再推进）
                onClick = { if (done) vm.goTo(ui.index + 1) else vm.next() },
                enabled = !(done && ui.index >= ui.questions.lastIndex),
                compact = true,
                modifier = Modifier.weight(1f).testTag(TestTags.PRACTICE_NEXT),
            )
        }
    }
}

/** 交卷 / 完成后的成绩与题目列表；章节流程结束时只显示完成提示。 */
@Composable
private fun ResultView(
    ui: PracticeUiState,
    vm: PracticeViewModel,
    skin: PracticeSkin,
    modifier: Modifier,
    onReview: (Int) -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
) {
    // The header card shows the summary score when one exists; otherwise it shows the error or a
    // completed message with the answered count including history.
    val summary = ui.summary
    LazyColumn(
        modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            PaopaoCard {
                Column(
                    Modifier.fillMaxWidth().background(skin.cardBg).padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (summary != null) {
                        Text("得分", color = TextMuted, fontSize = 13.sp)
                        Text("${summary.score}", color = BrandBlue, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                        Text(
                            "共 ${summary.total} 题 · 答对 ${summary.correct} · 答错 ${summary.wrong} · 未答 ${summary.unanswered}",
                            color = TextMuted,
                            fontSize = 13.sp,
                        )
                    } else {
                        Text(ui.error ?: "本组练习已完成", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            "已答 ${ui.getAnsweredCountWithHistory()}/${ui.questions.size}",
                            color = TextMuted,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }
        // Daily sessions add check-in and another-set buttons above the shared actions.
        if (ui.isDaily) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Once dailyCheckinDone is set, the button is disabled and its label changes.
                    PrimaryButton(
                        text = if (ui.dailyCheckinDone) "今日已打卡" else "打卡",
                        onClick = vm::dailyCheckin,
                        enabled = !ui.dailyCheckinDone,
                        fullWidth = true,
                    )
                    ui.dailyCheckinText?.let { Text(it, color = TextMuted, fontSize = 13.sp) }
                    GhostButton(text = "再来一组", onClick = vm::retryDaily, fullWidth = true)
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Review reopens at the current ui.index, not at the first question.
                GhostButton(text = "查看解析", onClick = { onReview(ui.index) }, modifier = Modifier.weight(1f))
                // Retake is offered only with a summary in paper mode; every other finished
                // session gets a back button.
                if (summary != null && vm.paperMode) {
                    PrimaryButton(text = "重新考试", onClick = onRetry, modifier = Modifier.weight(1f))
                } else {
                    PrimaryButton(text = "返回", onClick = onBack, modifier = Modifier.weight(1f))
                }
            }
        }
        // Sections come in the order wrong, unanswered, correct; resultSection adds nothing for an
        // empty list.
        if (summary != null) {
            resultSection("答错", summary.wrongItems, onReview)
            resultSection("未答", summary.openItems, onReview)
            resultSection("答对", summary.correctItems, onReview)
        }
        // A fixed trailing item adds space after the last card.
        item(content = PracticeScreenSingletons.bottomSpacer)
    }
}

/**
 * Adds a header and one clickable card per item to the LazyColumn. Tapping a card passes its
 * question index to onOpen.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.resultSection(
    title: String,
    list: List<ResultItem>,
    onOpen: (Int) -> Unit,
) {
    // An empty list adds neither the header nor any cards.
    if (list.isEmpty()) return
    item { Text("$title（${list.size}）", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
    // Keys carry the section title, so the same index in two sections cannot clash within one
    // LazyColumn.
    items(list, key = { "$title-${it.index}" }) { item ->
        PaopaoCard(onClick = { onOpen(item.index) }) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Numbering is one-based from item.index and cut to two lines.
                Text("${item.index + 1}. ${item.question.displayText}", color = TextPrimary, fontSize = 14.sp, maxLines = 2)
                // Green means correct, red means answered but wrong, and muted means unanswered; a
                // blank answer shows "未作答".
                Text(
                    "你的答案：${item.userAnswer.ifBlank { "未作答" }}　正确答案：${item.correctAnswer}",
                    color = if (item.isCorrect) SuccessGreen else if (item.answered) DangerRed else TextMuted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/** 答题卡：每页 [PracticeViewModel.SHEET_PAGE] 题，点题号跳转。 */
@Composable
private fun AnswerSheet(ui: PracticeUiState, vm: PracticeViewModel) {
    // Dismissing the sheet only clears sheetOpen through the VM; the sheet page stays in
    // ui.sheetPage.
    ModalBottomSheet(onDismissRequest = { vm.setSheetOpen(false) }) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("答题卡", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Text("已答 ${ui.getAnsweredCountWithHistory()}/${ui.questions.size}", color = TextMuted, fontSize = 13.sp)
            }
            val pageSize = PracticeViewModel.SHEET_PAGE
            // Ceiling division: with a page size of 20, 45 questions give (45 + 19) / 20 = 3
            // pages.
            val pages = (ui.questions.size + pageSize - 1) / pageSize
            // Clamps a stale sheetPage; with no questions pages is 0, and coerceAtLeast(0) keeps
            // the range valid at 0..0.
            val page = ui.sheetPage.coerceIn(0, (pages - 1).coerceAtLeast(0))
            // Page pills show only with more than one page; the last one is capped at the question
            // count, for example "41-45".
            if (pages > 1) {
                Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    repeat(pages) { p ->
                        val end = minOf((p + 1) * pageSize, ui.questions.size)
                        FilterPill(text = "${p * pageSize + 1}-$end", selected = p == page, onClick = { vm.setSheetPage(p) })
                    }
                }
            }
            // Indices for the chosen page; the last page can be shorter than pageSize.
            val range = (page * pageSize until minOf((page + 1) * pageSize, ui.questions.size)).toList()
            LazyVerticalGrid(
                columns = GridCells.Adaptive(44.dp),
                modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp).padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(range) { i ->
                    val bg = when {
                        // An answered slot wins; history marks show only when showHist is set and
                        // the index is history-only; everything else is unanswered.
                        ui.answerMap[i]?.answered == true -> SheetAnswered
                        vm.showHist && ui.isHistoryOnly(i) -> SheetHist
                        else -> SheetUnanswered
                    }
                    val shape = RoundedCornerShape(8.dp)
                    // The current index gets a 2dp blue border; other cells get a zero-width
                    // transparent one.
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(shape)
                            .background(bg)
                            .border(if (i == ui.index) 2.dp else 0.dp, if (i == ui.index) BrandBlue else Color.Transparent, shape)
                            .clickable {
                                // Jumps first, then closes the sheet.
                                vm.goTo(i)
                                vm.setSheetOpen(false)
                            },
                        contentAlignment = Alignment.Center,
                    ) { Text("${i + 1}", color = TextPrimary, fontSize = 13.sp) }
                }
            }
            // The legend lists history only when the grid can show it.
            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SheetLegend(SheetAnswered, "已答")
                if (vm.showHist) SheetLegend(SheetHist, "历史已答")
                SheetLegend(SheetUnanswered, "未答")
            }
        }
    }
}

@Composable
private fun SheetLegend(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).clip(RoundedCornerShape(3.dp)).background(color))
        Spacer(Modifier.width(4.dp))
        Text(label, color = TextMuted, fontSize = 12.sp)
    }
}

/** 练习设置：即时反馈、自动下一题、字号、背景。 */
@Composable
private fun SettingsSheet(
    instantReveal: Boolean,
    autoNext: Boolean,
    fontSize: String,
    skinKey: String,
    onDismiss: () -> Unit,
    onInstantReveal: (Boolean) -> Unit,
    onAutoNext: (Boolean) -> Unit,
    onFontSize: (String) -> Unit,
    onSkin: (String) -> Unit,
) {
    // Stateless: it shows the values passed in and reports each change through its callbacks, so
    // the caller owns persistence.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("练习设置", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            SettingSwitch("作答后立即显示答案", instantReveal, onInstantReveal)
            SettingSwitch("答对后自动下一题", autoNext, onAutoNext)
            Text("字号", color = TextMuted, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Font sizes are stored as the keys "sm", "md" and "lg"; any other stored value
                // highlights no pill.
                listOf("sm" to "小", "md" to "标准", "lg" to "大").forEach { (k, label) ->
                    FilterPill(text = label, selected = fontSize == k, onClick = { onFontSize(k) })
                }
            }
            Text("背景", color = TextMuted, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These are the same skin keys that practiceSkinOf maps to colours.
                listOf(
                    PracticeViewStore.SKIN_DEFAULT to "默认",
                    PracticeViewStore.SKIN_GREEN to "护眼绿",
                    PracticeViewStore.SKIN_PINK to "浅粉",
                    PracticeViewStore.SKIN_WARM to "暖黄",
                ).forEach { (k, label) ->
                    FilterPill(text = label, selected = skinKey == k, onClick = { onSkin(k) })
                }
            }
        }
    }
}

/**
 * A labelled row whose switch passes each new checked value straight to onChange.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = TextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** 纠错：选类型、写说明（至少 4 个字）后提交。 */
@Composable
private fun ReportDialog(ui: PracticeUiState, vm: PracticeViewModel) {
    // Confirm calls submitReport; dismiss only clears reportOpen through the VM.
    PaopaoDialog(
        title = "题目纠错",
        onDismiss = { vm.setReportOpen(false) },
        confirmText = "提交",
        onConfirm = vm::submitReport,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The first value of each pair is the kind key stored through setReportKind; selection
            // matches it by string equality.
            listOf("TYPO" to "错别字", "ANSWER" to "答案有误", "ANALYSIS" to "解析有误", "OTHER" to "其他").forEach { (k, label) ->
                FilterPill(text = label, selected = ui.reportKind == k, onClick = { vm.setReportKind(k) })
            }
        }
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = ui.reportContent,
            onValueChange = vm::setReportContent,
            minLines = 3,
            placeholder = PracticeScreenSingletons.reportPlaceholder,
            modifier = Modifier.fillMaxWidth(),
        )
        // Shows the same ui.tip that the bottom bar uses.
        ui.tip?.let { Text(it, color = TextMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
    }
}

/**
 * Mode is lowercased, so matching ignores case; an unknown mode gets the generic title.
 */
private fun practiceTitle(mode: String, paperTitle: String): String = paperTitle.ifBlank {
    when (mode.lowercase()) {
        "chapter" -> "章节练习"
        "paper" -> "试卷练习"
        "random" -> "随机练习"
        "daily" -> "每日一练"
        "wrong" -> "错题练习"
        "fav" -> "收藏练习"
        "userpaper" -> "组卷练习"
        else -> "刷题"
    }
}

/** 3725 秒 → "1:02:05"；不足一小时 → "mm:ss"。 */
private fun formatSeconds(sec: Int): String {
    // Negative input is clamped to zero, for example -5 gives "00:00"; 59 gives "00:59".
    val s = sec.coerceAtLeast(0)
    val h = s / 3600
    val m = s % 3600 / 60
    val r = s % 60
    // Above an hour the hours are not padded, for example 36000 gives "10:00:00".
    return if (h > 0) "%d:%02d:%02d".format(h, m, r) else "%02d:%02d".format(m, r)
}

/** 本机背景设置 → 练习页配色。 */
private fun practiceSkinOf(key: String): PracticeSkin = when (key) {
    // Each skin sets the page, card and panel colours together.
    PracticeViewStore.SKIN_GREEN -> PracticeSkin(pageBg = Color(0xFFE3F1E5), cardBg = Color(0xFFF1F8F2), panelBg = Color(0xFFE8F3EA))
    PracticeViewStore.SKIN_PINK -> PracticeSkin(pageBg = Color(0xFFF8E8EC), cardBg = Color(0xFFFDF4F6), panelBg = Color(0xFFFAEDF0))
    PracticeViewStore.SKIN_WARM -> PracticeSkin(pageBg = Color(0xFFF4EBD9), cardBg = Color(0xFFFBF6EC), panelBg = Color(0xFFF7F0E1))
    else -> PracticeSkin()
}
