/*
 * Shows a daily check-in page: lifetime totals, the current streak with today's question goal, a
 * month calendar that allows makeup check-ins, and a check-in button. CheckinCalendarScreen
 * collects the check-in store's month state and reloads it whenever the token or the displayed
 * month changes. From that state it derives the checked days and the makeup-eligible dates and
 * passes them to CalendarGrid. Goal saving, check-in and makeup run in a coroutine scope that
 * calls store methods. The private helpers compute the progress fraction, the hint text, the grid
 * layout and the cell colours.
 */
package cn.drarozo.paopao.ui.mine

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.CheckinMonth
import cn.drarozo.paopao.data.GlobalStatsDto
import cn.drarozo.paopao.ui.SessionViewModel
import cn.drarozo.paopao.ui.components.CenterToastHost
import cn.drarozo.paopao.ui.components.PaopaoCard
import cn.drarozo.paopao.ui.components.PaopaoDialog
import cn.drarozo.paopao.ui.components.PaopaoSlider
import cn.drarozo.paopao.ui.components.PaopaoTopBar
import cn.drarozo.paopao.ui.components.PrimaryButton
import cn.drarozo.paopao.ui.layout.LocalAppMetrics
import cn.drarozo.paopao.ui.layout.ContentWidth
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.SuccessGreen
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary
import cn.drarozo.paopao.ui.util.formatAccuracy
import cn.drarozo.paopao.ui.util.formatStudyDuration
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.launch

/**
 * 打卡日历页：总计数、连续打卡与今日目标、月历（含补签）及今日打卡。
 */
@Composable
fun CheckinCalendarScreen(onBack: () -> Unit, sessionVm: SessionViewModel = viewModel()) {
    // The token is a key of both LaunchedEffects below, so any change to it reloads the month, the
    // VIP status and the stats.
    val token by sessionVm.token.collectAsStateWithLifecycle()
    // These remember calls have no keys, so the three app-level objects are fetched once and kept
    // for the life of this composition.
    val store = remember { PaopaoApp.instance.checkins }
    val vip = remember { PaopaoApp.instance.vip }
    val repo = remember { PaopaoApp.instance.report }
    // The month state drives the streak, goal, today count, total check-ins and eligibility; while
    // it is null the UI falls back to zeros and a goal of 20.
    val month by store.month.collectAsStateWithLifecycle()
    // The metrics supply pagePadding for the scroll column below.
    val m = LocalAppMetrics.current
    // Coroutines launched from click handlers run in this scope and are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // One host serves both the "not enough makeup cards" message and the remaining-questions
    // toast; CenterToastHost renders it.
    val snackHost = remember { SnackbarHostState() }

    // 当前展示的月份。
    var showMonth by remember { mutableStateOf(YearMonth.now()) }
    // When true, GoalEditDialog is composed at the bottom of this function; both its dismiss and
    // save paths reset this flag.
    var showGoalDialog by remember { mutableStateOf(false) }
    // 待确认补签的日期；非空时弹"补签确认"Dialog。
    var makeupDate by remember { mutableStateOf<String?>(null) }
    // Set before the submit coroutine starts and cleared through the callback given to
    // submitCheckin; it disables the button and shows its loading state.
    var checkingIn by remember { mutableStateOf(false) }
    // 总计数块数据，与月数据分开拉取。
    var stats by remember { mutableStateOf<GlobalStatsDto?>(null) }

    // 进入即拉本月 + 会员状态（补签卡张数） + 总计数；翻月时重拉本月。
    LaunchedEffect(token) {
        // These three calls run one after another in one coroutine, so stats is filled only after
        // the month and VIP loads return.
        store.load(showMonth.toString(), token)
        vip.load(token)
        stats = repo.globalStats()
    }
    // YearMonth.toString gives the ISO yyyy-MM form that is passed to the store; moving showMonth
    // with the arrows restarts only this effect.
    LaunchedEffect(showMonth, token) { store.load(showMonth.toString(), token) }

    // Recomputed on every recomposition; the grid matches these strings against ISO yyyy-MM-dd
    // cell dates, so entries in any other form never colour a cell.
    val cells = store.checkedDays()
    // 近 30 天内未打卡的日期可补签。
    val eligible: Set<String> = month?.let { eligibleMakeupDays(it) } ?: emptySet()

    // The three dialogs are composed after this Scaffold, outside its content, so they are not
    // clipped by the scroll column.
    Scaffold(
        topBar = { PaopaoTopBar("打卡日历", onBack) },
        containerColor = PageBg,
    ) { inner ->
        ContentWidth(Modifier.fillMaxSize().padding(inner)) {
            // The cards stack vertically in a scroll column, so the calendar and button stay
            // reachable on short screens.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(m.pagePadding),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // ① 总计数块：累计做题 / 累计打卡 / 累计用时 / 题目正确率。
                // 题量不足 20 时正确率显示占位。
                PaopaoCard {
                    // The four stats get equal weight, so each takes a quarter of the row no
                    // matter how long its text is.
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 14.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                    ) {
                        // Shows "0" until globalStats returns, because stats starts as null.
                        TotalStat(stats?.progress?.lifetimeTotal?.toString() ?: "0", "累计做题", Modifier.weight(1f))
                        // This total comes from the month data, not from stats, so it refreshes on
                        // every month reload, including after a goal save.
                        TotalStat(month?.totalCheckins?.toString() ?: "0", "累计打卡", Modifier.weight(1f))
                        TotalStat(
                            formatStudyDuration(stats?.progress?.totalSeconds ?: 0),
                            "累计用时",
                            Modifier.weight(1f),
                        )
                        val total = stats?.progress?.lifetimeTotal ?: 0
                        // For example, a lifetimeTotal of 19 shows "—" and 20 shows the formatted
                        // accuracy; a null stats counts as 0 and also shows the dash.
                        val accuracyLabel = if (total >= 20) {
                            formatAccuracy(stats?.progress?.lifetimeAccuracy ?: 0.0)
                        } else {
                            "—"
                        }
                        TotalStat(accuracyLabel, "题目正确率", Modifier.weight(1f))
                    }
                }
                // ② 连续打卡 + 今日目标；'设置'打开每日目标弹窗。
                PaopaoCard {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("🔥", fontSize = 20.sp)
                            Spacer(Modifier.width(8.dp))
                            // maxLines and weight(1f) keep a long streak from pushing the badge
                            // off the row.
                            Text(
                                "连续打卡 ${month?.streak ?: 0} 天",
                                color = TextPrimary,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                modifier = Modifier.weight(1f),
                            )
                            // Compared with true, so a null month hides the badge.
                            if (month?.checkedToday == true) {
                                Text(
                                    "✓ 已打卡",
                                    color = BrandBlue,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(999.dp))
                                        .background(BrandBlue.copy(alpha = 0.1f))
                                        .padding(horizontal = 10.dp, vertical = 4.dp),
                                )
                            }
                        }
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("今日目标", color = TextMuted, fontSize = 13.sp)
                            Spacer(Modifier.width(8.dp))
                            // The fallback goal of 20 matches the defaults in goalFraction and in
                            // the dialog's initial value.
                            Text(
                                "${month?.todayDone ?: 0}/${month?.goal ?: 20} 题",
                                color = TextPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.weight(1f),
                            )
                            // Tapping only flips showGoalDialog; the dialog itself handles the
                            // edit and the save.
                            Text(
                                "设置",
                                color = BrandBlue,
                                fontSize = 13.sp,
                                modifier = Modifier.clip(RoundedCornerShape(6.dp))
                                    .clickable { showGoalDialog = true }
                                    .padding(horizontal = 4.dp, vertical = 2.dp),
                            )
                        }
                        // 进度条：按今日完成/目标填充。
                        Box(
                            Modifier.fillMaxWidth().height(7.dp).clip(RoundedCornerShape(999.dp))
                                .background(Color(0xFFEEF1F7)),
                        ) {
                            // The inner bar's width is the clamped ratio; for example, 15 done of
                            // a goal of 20 fills 0.75 of the track.
                            Box(
                                Modifier.fillMaxWidth(fraction = goalFraction(month))
                                    .height(7.dp)
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(BrandBlue),
                            )
                        }
                        // Shows the hint for whichever of three states applies: checked in, goal
                        // reached, or questions still left.
                        Text(goalHintText(month), color = TextMuted, fontSize = 12.sp)
                    }
                }

                // ③ 日历卡：月份切换 + 表头 + 日历网格 + 图例 + 补签卡剩余。
                PaopaoCard {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // 月份切换行。
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // There is no lower or upper bound, so any month can be browsed; each
                            // change triggers the showMonth effect.
                            TextButton(onClick = { showMonth = showMonth.minusMonths(1) }) { chevronLeft() }
                            // Built from year and monthValue, so the title follows showMonth even
                            // before the store finishes loading that month.
                            Text(
                                "${showMonth.year} 年 ${showMonth.monthValue} 月",
                                color = TextPrimary,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            TextButton(onClick = { showMonth = showMonth.plusMonths(1) }) { chevronRight() }
                        }
                        // 表头：周一至周日。
                        Row(Modifier.fillMaxWidth()) {
                            // The Monday-first order must match firstDow in CalendarGrid, where
                            // Monday is column 0.
                            listOf("一", "二", "三", "四", "五", "六", "日").forEach { wd ->
                                Text(
                                    wd,
                                    color = TextMuted,
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                        // The grid calls onCellClick only for eligible cells, so the card check
                        // below runs only on orange dates.
                        CalendarGrid(
                            month = showMonth,
                            cells = cells,
                            eligible = eligible,
                            onCellClick = { d ->
                                // 没有补签卡时只提示，不弹确认框。
                                if ((vip.status.value?.cards ?: 0) <= 0) {
                                    scope.launch { snackHost.showSnackbar("补签卡不足") }
                                } else {
                                    // Setting makeupDate composes the confirm dialog at the bottom
                                    // of this function.
                                    makeupDate = d
                                }
                            },
                        )
                        // 图例：打卡=蓝、补签=浅蓝、可补签=橙。
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // These colours repeat the literal values used in CalendarGrid, so
                            // changing one requires changing the other.
                            LegendDot(BrandBlue, "打卡")
                            LegendDot(Color(0xFF9CC4FF), "补签")
                            LegendDot(Color(0xFFFFB27D), "可补签")
                        }
                        // 补签卡剩余。
                        val cards = vip.status.value?.cards ?: 0
                        // A null VIP status shows 0 cards.
                        Text(
                            "剩余补签卡：$cards 张（会员每月 1 张）",
                            color = TextMuted,
                            fontSize = 12.sp,
                        )
                    }
                }

                // ④ 今日打卡：已打卡显示浅绿状态条；否则达成目标可打卡，未达成提示剩余题数。
                if (month?.checkedToday == true) {
                    // This bar replaces the button entirely once checkedToday is true, so no
                    // second check-in can be started from this screen.
                    Box(
                        Modifier.fillMaxWidth().height(48.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFFE8F7F3)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("✓ 今日已打卡", color = SuccessGreen, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                } else {
                    // If canCheckin is true the button submits; otherwise it only shows how many
                    // questions are left.
                    PrimaryButton(
                        text = "今日打卡",
                        onClick = {
                            if (month?.canCheckin == true) {
                                // The flag is set synchronously, before the coroutine starts, so
                                // enabled turns false on the next frame and blocks a second tap.
                                checkingIn = true
                                scope.launch { submitCheckin(store, token, { checkingIn = it }) }
                            } else {
                                // For example, a goal of 20 with 12 done gives 8; a surplus is
                                // clamped to 0, and a null month also gives 0.
                                scope.launch {
                                    showRemainingToast(
                                        snackHost,
                                        month?.let { (it.goal - it.todayDone).coerceAtLeast(0) } ?: 0,
                                    )
                                }
                            }
                        },
                        enabled = !checkingIn,
                        loading = checkingIn,
                        fullWidth = true,
                        height = 48.dp,
                    )
                }
                // Leaves a small gap below the last card at the end of the scroll.
                Spacer(Modifier.height(8.dp))
            }
        }
        // Placed after ContentWidth with fillMaxSize, so toasts centre over the whole content area
        // rather than the width-limited column.
        CenterToastHost(snackHost, Modifier.fillMaxSize())
    }

    // The initial value falls back to 20 when the month data is missing.
    if (showGoalDialog) {
        GoalEditDialog(
            initial = month?.goal ?: 20,
            onDismiss = { showGoalDialog = false },
            onSave = { goal ->
                showGoalDialog = false
                scope.launch {
                    // setGoal and the reload run in order in one coroutine, so the reload reads
                    // the saved goal; the dialog has already closed before this starts.
                    store.setGoal(goal, token)
                    // The reload uses showMonth at the moment of saving, which keeps the calendar
                    // on the month being viewed.
                    store.load(showMonth.toString(), token)
                }
            },
        )
    }

    // 补签确认弹窗：确认后提交补签。
    makeupDate?.let { d ->
        PaopaoDialog(
            title = "补签确认",
            onDismiss = { makeupDate = null },
            confirmText = "确认",
            onConfirm = {
                makeupDate = null
                scope.launch { submitMakeup(store, d, token) }
            },
        ) {
            // d is captured by let, so the submit coroutine keeps the date even though onConfirm
            // clears makeupDate first; d is in ISO yyyy-MM-dd form.
            Text("补签 $d 将消耗 1 张补签卡，确认补签？", color = TextMuted, fontSize = 14.sp)
        }
    }
}

/** 上一月 / 下一月箭头。 */
@Composable
private fun chevronLeft() = Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "上一月", tint = TextMuted)

/**
 * AutoMirrored icons flip in right-to-left layouts, so the arrow still points toward the next
 * month.
 */
@Composable
private fun chevronRight() = Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "下一月", tint = TextMuted)

/** 统计总计数点位：上方大号数字、下方小字标签。 */
@Composable
private fun TotalStat(value: String, label: String, modifier: Modifier = Modifier) {
    // maxLines on both texts keeps all four stats one line tall, so the row height stays even.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(value, color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(label, color = TextMuted, fontSize = 11.sp, maxLines = 1)
    }
}

/** 图例色点 + 标签。 */
@Composable
private fun LegendDot(color: Color, label: String) {
    // The 12dp circle is the same shape as a calendar cell, shown at a smaller size.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(12.dp).background(color, CircleShape))
        Spacer(Modifier.width(4.dp))
        Text(label, color = TextMuted, fontSize = 12.sp)
    }
}

/** 今日目标完成比例（0..1，封顶 1）。 */
private fun goalFraction(m: CheckinMonth?): Float {
    // Clamping the goal to at least 1 avoids dividing by zero; a goal of 0 is treated as 1.
    val goal = (m?.goal ?: 20).coerceAtLeast(1)
    // A negative count becomes 0, and a count over the goal is capped, for example 30 of 20 gives
    // 1.5, which becomes 1.
    return (((m?.todayDone ?: 0).coerceAtLeast(0)).toFloat() / goal).coerceIn(0f, 1f)
}

/** 今日目标的提示句：达成 / 未达成 / 已打卡。 */
private fun goalHintText(m: CheckinMonth?): String = when {
    // The order matters: checkedToday is tested before todayDone ≥ goal, so a day that is already
    // checked shows "今日已打卡" even when the goal is met.
    m == null -> "—"
    m.checkedToday -> "今日已打卡，明天继续"
    m.todayDone >= m.goal -> "今日目标已达成，可以打卡"
    else -> "还差 ${(m.goal - m.todayDone).coerceAtLeast(0)} 道题就可以打卡"
}

/**
 * 日历网格：周一起始，每行 7 格，首行从该月第一天所在列开始。
 * cells 为已打卡日，按来源着色；eligible 为可补签日，橙色且可点击。
 */
@Composable
private fun CalendarGrid(
    month: YearMonth,
    cells: Set<String>,
    eligible: Set<String>,
    onCellClick: (String) -> Unit,
) {
    // DayOfWeek.value runs from Monday = 1 to Sunday = 7, so subtracting 1 gives 0..6; for a month
    // starting on Wednesday, 3 − 1 = 2 blank cells.
    val firstDow = (month.atDay(1).dayOfWeek.value - 1) % 7 // 周一=0 … 周日=6
    // lengthOfMonth accounts for leap years, so February gets 28 or 29 cells.
    val totalDays = month.lengthOfMonth()
    // 构造单元格序列：前导空位 + 1..totalDays。
    val slots: List<Int?> = List(firstDow) { null } + (1..totalDays).map { it }
    // 补齐到 7 的倍数，末行右侧留白。
    val padTail = ((7 - slots.size % 7) % 7)
    // Example: 2 blanks + 31 days = 33 slots; 33 % 7 = 5 and (7 − 5) % 7 = 2, giving 35 slots. A
    // count that is already a multiple of 7 adds (7 − 0) % 7 = 0 slots.
    val finalSlots = slots + List(padTail) { null }

    // Gives 4 to 6 week rows; a 28-day February that starts on Monday fills exactly 4.
    finalSlots.chunked(7).forEach { week ->
        Row(Modifier.fillMaxWidth()) {
            week.forEach { day ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    // Blank slots hold a 32dp spacer, so rows with leading or trailing blanks keep
                    // the same height.
                    if (day == null) {
                        Spacer(Modifier.size(32.dp))
                    } else {
                        // The ISO yyyy-MM-dd form is what cells, eligible and the makeup dialog
                        // all compare and show.
                        val dateStr = month.atDay(day).toString()
                        val checked = dateStr in cells
                        val isEligible = dateStr in eligible
                        // Today is read again on each recomposition, so the highlight moves past
                        // midnight when the grid next recomposes.
                        val isToday = dateStr == LocalDate.now().toString()
                        val cellModifier = Modifier
                            .size(32.dp)
                            .then(
                                when {
                                    // Checked takes priority over the today tint; only an
                                    // unchecked today gets the pale circle.
                                    checked -> Modifier.background(
                                        // 打卡=实心蓝；补签=浅蓝。
                                        if (isRegularCheckin(dateStr)) BrandBlue else Color(0xFF9CC4FF),
                                        CircleShape,
                                    )
                                    // Today is always inside the 30-day window, so if it is not in
                                    // month.days the orange background chained after this one is
                                    // drawn over this tint.
                                    isToday -> Modifier.background(Color(0xFFE8F1FE), CircleShape)
                                    else -> Modifier
                                },
                            )
                            .then(
                                when {
                                    // 可补签 = 橙色实心。
                                    isEligible -> Modifier.background(Color(0xFFFFB27D), CircleShape)
                                    else -> Modifier
                                },
                            )
                        // Non-eligible cells ignore taps; the tap reports the ISO date string, not
                        // the day number.
                        Box(
                            modifier = cellModifier.clickable(enabled = isEligible) { onCellClick(dateStr) },
                            contentAlignment = Alignment.Center,
                        ) {
                            // 已打卡 / 可补签格用白字；今日用蓝字；其余用主色。
                            Text(
                                day.toString(),
                                color = if (checked || isEligible) Color.White
                                        else if (isToday) BrandBlue else TextPrimary,
                                fontSize = 12.sp,
                                fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** 该日是否为正常打卡（source 不是 MAKEUP）。 */
private fun isRegularCheckin(dateStr: String): Boolean {
    // 从当前月数据的 days 中查该日的 source。
    val days = PaopaoApp.instance.checkins.month.value?.days.orEmpty()
    // A date missing from days gives a null source, which is not "MAKEUP", so it counts as a
    // regular check-in. The lookup reads the store's current month, not a parameter.
    return days.firstOrNull { it.day == dateStr }?.source != "MAKEUP"
}

/**
 * 可补签日期：近 30 天内（含今天）未打卡的日期。
 */
private fun eligibleMakeupDays(m: CheckinMonth): Set<String> {
    // Every entry in days counts as checked, whatever its source, so both regular and makeup days
    // are excluded.
    val checked = m.days.map { it.day }.toSet()
    val today = LocalDate.now()
    // 0..29 inclusive gives 30 dates: today and the 29 days before it, crossing month boundaries
    // when needed.
    val candidates = (0L..29L).map { today.minusDays(it).toString() }.toSet()
    // Whatever remains is returned as ISO date strings, matching the dateStr values built in
    // CalendarGrid.
    return candidates.filterNot { it in checked }.toSet()
}

/** 每日目标设置 Dialog：拖动滑块设 goal，10–100 题。 */
@Composable
private fun GoalEditDialog(initial: Int, onDismiss: () -> Unit, onSave: (Int) -> Unit) {
    // The slider starts at the clamped initial goal; since the dialog leaves composition when it
    // closes, each opening starts again from initial.
    var value by remember { mutableStateOf(initial.toFloat().coerceIn(10f, 100f)) }
    PaopaoDialog(
        title = "每日目标",
        onDismiss = onDismiss,
        confirmText = "保存",
        onConfirm = { onSave(value.toInt().coerceIn(10, 100)) },
        scrollable = true,
    ) {
        // The 10–100 range shown here matches valueRange and the clamps above.
        Text("今日答题达到该数量即可打卡（10–100 题）", color = TextMuted, fontSize = 13.sp)
        // Shows the same truncated value that onConfirm saves.
        Text("${value.toInt()} 题", color = BrandBlue, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // The slider writes its raw float into value on every drag step; the text above re-reads
        // it on each recomposition.
        PaopaoSlider(value = value, onValueChange = { value = it }, valueRange = 10f..100f)
    }
}
