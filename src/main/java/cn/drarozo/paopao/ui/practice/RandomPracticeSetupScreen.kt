/*
 * Builds the random-practice setup screen, where the user picks how many questions to draw, the
 * draw scope, optional question types and, for the mixed scope, a three-way ratio. All displayed
 * values come from the view model's `ui` state. Every user action is sent back through a
 * view-model setter, so the screen holds no selection state of its own. The exception is
 * `MixedRatioBar`, which keeps two local boundary fractions that follow the view model's ratios
 * except while a drag is in progress. Starting the practice moves to the next screen only when
 * `startPractice()` reports success.
 */
package cn.drarozo.paopao.ui.practice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.drarozo.paopao.data.PracticeJudge
import cn.drarozo.paopao.data.RandomPracticeLogic
import cn.drarozo.paopao.data.RandomPracticeScope
import cn.drarozo.paopao.ui.components.ErrorRetry
import cn.drarozo.paopao.ui.components.FilterPill
import cn.drarozo.paopao.ui.components.LoadingBox
import cn.drarozo.paopao.ui.components.PaopaoCard
import cn.drarozo.paopao.ui.components.PaopaoTopBar
import cn.drarozo.paopao.ui.components.PrimaryButton
import cn.drarozo.paopao.ui.layout.ContentWidth
import cn.drarozo.paopao.ui.layout.LocalAppMetrics
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.CardBorder
import cn.drarozo.paopao.ui.theme.DangerRed
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.SuccessGreen
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary
import kotlin.math.roundToInt

/**
 * These three colours mark the undone, wrong and done categories in the count labels, bar
 * segments, legend dots and thumbs, so a category looks the same everywhere on the screen.
 */
private val MixUndone = BrandBlue
private val MixWrong = DangerRed
private val MixDone = SuccessGreen

/**
 * Entry composable for the screen; `subjectId` selects what the view model loads, and `onStart`
 * runs only after the view model accepts the start request.
 */
@Composable
fun RandomPracticeSetupScreen(
    subjectId: String,
    onBack: () -> Unit,
    onStart: () -> Unit,
    vm: RandomPracticeSetupViewModel = viewModel(),
) {
    // The lifecycle-aware collection stops reading the state flow while the screen is below the
    // started state, and the delegate recomposes on each new state.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val metrics = LocalAppMetrics.current

    // Keyed on `subjectId`, the load runs once on entry and again only when the subject changes,
    // not on every recomposition.
    LaunchedEffect(subjectId) {
        vm.load(subjectId)
    }

    Scaffold(
        topBar = { PaopaoTopBar("随机练习", onBack) },
        containerColor = PageBg,
    ) { pad ->
        when {
            // The full-screen spinner appears only while nothing has been loaded yet, so a reload
            // that already has questions keeps showing the form.
            ui.loading && ui.allQuestions.isEmpty() -> {
                LoadingBox(Modifier.fillMaxSize().padding(pad))
            }
            // An error replaces the form only when there are no questions to show. `ui` is a
            // delegated property, so no smart cast applies and the `?: ""` is still needed after
            // the null check.
            ui.error != null && ui.allQuestions.isEmpty() -> {
                ErrorRetry(ui.error ?: "", Modifier.fillMaxSize().padding(pad)) {
                    vm.load(subjectId)
                }
            }
            else -> ContentWidth(Modifier.fillMaxSize().padding(pad)) {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(metrics.pagePadding),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item {
                        // In the mixed scope the draw summary moves into the ratio card's title,
                        // so this footer is left out to avoid showing it twice.
                        SectionCard(
                            title = "抽几道题",
                            footer = if (ui.scope != RandomPracticeScope.MIXED) drawSummary(ui) else null,
                        ) {
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Each count pill gets `weight(1f)`, so all options share the row
                                // width equally however many `countOptions` there are.
                                RandomPracticeLogic.countOptions.forEach { n ->
                                    FilterPill(
                                        text = "$n 题",
                                        selected = ui.count == n,
                                        onClick = { vm.setCount(n) },
                                        modifier = Modifier.weight(1f),
                                    )
                                }
                            }
                        }
                    }

                    item {
                        SectionCard(
                            title = "抽题范围",
                            footer = ui.scope.subtitle,
                        ) {
                            // Dividers go only between scope rows, none after the last, by
                            // comparing the index with `lastIndex`.
                            RandomPracticeScope.entries.forEachIndexed { idx, scope ->
                                ScopeRow(
                                    title = scope.title,
                                    selected = ui.scope == scope,
                                    onClick = { vm.setScope(scope) },
                                )
                                if (idx < RandomPracticeScope.entries.lastIndex) {
                                    HorizontalDivider(color = CardBorder)
                                }
                            }
                        }
                    }

                    item {
                        SectionCard(
                            title = "按题型抽取",
                            footer = "不选默认全部；可多选，先按题型过滤后再执行抽题范围与配比。",
                            titleTrailing = if (ui.selectedTypes.isEmpty()) "全部题型" else "${ui.selectedTypes.size} 种题型",
                        ) {
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The "all" pill is shown as selected exactly when the type set is
                                // empty, and tapping it clears the set instead of adding a type.
                                FilterPill(
                                    text = "全部",
                                    selected = ui.selectedTypes.isEmpty(),
                                    onClick = { vm.clearTypes() },
                                )
                                ui.typeOptions.forEach { type ->
                                    FilterPill(
                                        text = PracticeJudge.typeLabel(type),
                                        selected = ui.selectedTypes.contains(type),
                                        onClick = { vm.toggleType(type) },
                                    )
                                }
                            }
                        }
                    }

                    // The ratio card becomes part of the list only in the mixed scope, so
                    // switching scope adds or removes this item.
                    if (ui.scope == RandomPracticeScope.MIXED) {
                        item {
                            SectionCard(
                                title = "混合比例",
                                titleTrailing = drawSummary(ui),
                                footer = "默认未做:错题 = 7:3。拖动色条分界点调整三类占比；某一边不够时会自动用其他类型补齐。" +
                                    "当前未做 ${ui.undoneQuestions.size} 题，错题 ${ui.wrongQuestionsByType.size} 题，已做 ${ui.doneQuestions.size} 题。",
                            ) {
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // These labels show the per-category counts from `mixedSplit`,
                                    // which can differ from the ratios when one category runs
                                    // short.
                                    Text(
                                        "未做 ${ui.mixedSplit.undone}",
                                        color = MixUndone,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                    Text(
                                        "错题 ${ui.mixedSplit.wrong}",
                                        color = MixWrong,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                    Text(
                                        "已做 ${ui.mixedSplit.done}",
                                        color = MixDone,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                }
                                Spacer(Modifier.height(14.dp))
                                // The bar reports only the wrong and done shares; undone is
                                // whatever remains of the whole.
                                MixedRatioBar(
                                    undoneRatio = ui.undoneRatio,
                                    wrongRatio = ui.wrongRatio,
                                    doneRatio = ui.doneRatio,
                                    onRatiosChange = vm::setMixedRatios,
                                )
                                Spacer(Modifier.height(10.dp))
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    RatioLegend("未做", MixUndone, ui.undoneRatio)
                                    RatioLegend("错题", MixWrong, ui.wrongRatio)
                                    RatioLegend("已做", MixDone, ui.doneRatio)
                                }
                            }
                        }
                    }

                    item {
                        Column(
                            Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = androidx.compose.ui.Alignment.Start,
                        ) {
                            // The button is disabled while nothing would be drawn, and even when
                            // it is tapped, navigation waits for `startPractice()` to return true.
                            PrimaryButton(
                                text = "开始练习",
                                onClick = { if (vm.startPractice()) onStart() },
                                enabled = ui.drawCount > 0,
                                fullWidth = true,
                            )
                            // When the draw count is zero, a scope-specific hint explains why the
                            // button is disabled.
                            if (ui.drawCount == 0) {
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    RandomPracticeLogic.emptyHint(ui.scope),
                                    color = TextMuted,
                                    fontSize = 13.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Wraps a section in a card with a title row, the given content and an optional muted footer. A
 * null or blank `footer` or `titleTrailing` is treated as absent, so passing an empty string hides
 * it.
 */
@Composable
private fun SectionCard(
    title: String,
    footer: String? = null,
    titleTrailing: String? = null,
    content: @Composable () -> Unit,
) {
    PaopaoCard {
        Column(Modifier.padding(16.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    title,
                    color = TextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // `SpaceBetween` pushes the trailing text to the right edge, and its start padding
                // keeps it apart from a long title.
                if (!titleTrailing.isNullOrBlank()) {
                    Text(
                        titleTrailing,
                        color = TextMuted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            content()
            if (!footer.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    footer,
                    color = TextMuted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}

/**
 * A single choice row: the whole row is the tap target, and a check mark appears only on the
 * selected one.
 */
@Composable
private fun ScopeRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            color = TextPrimary,
            fontSize = 15.sp,
        )
        if (selected) {
            Text(
                "✓",
                color = BrandBlue,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Shows one category's share as a whole percentage, for example 0.7 becomes 70%. Each share is
 * rounded on its own, so three shares of about 0.333 display as 33% each, a total of 99%.
 */
@Composable
private fun RatioLegend(label: String, color: Color, ratio: Float) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(color),
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "$label ${(ratio * 100).roundToInt()}%",
            color = TextMuted,
            fontSize = 12.sp,
        )
    }
}

/**
 * A horizontal bar with two draggable boundaries. `leftFrac` ends the undone segment and
 * `rightFrac` ends the wrong segment, so undone = left, wrong = right − left and done = 1 − right.
 * `doneRatio` is used only as a resync key, because done is implied by the other two.
 */
@Composable
private fun MixedRatioBar(
    undoneRatio: Float,
    wrongRatio: Float,
    doneRatio: Float,
    onRatiosChange: (Float, Float) -> Unit,
) {
    val density = LocalDensity.current
    // Width in pixels, set by `onSizeChanged`; it stays 0 until the first layout, and all
    // pixel-to-fraction conversion depends on it.
    var width by remember { mutableFloatStateOf(0f) }
    var leftFrac by remember { mutableFloatStateOf(undoneRatio) }
    // Clamping keeps the right boundary inside the bar even if the incoming undone and wrong
    // shares add up to more than 1.
    var rightFrac by remember { mutableFloatStateOf((undoneRatio + wrongRatio).coerceIn(0f, 1f)) }
    // Set only while a finger is down; it stops the sync effect below from moving the thumbs away
    // from the finger.
    var dragging by remember { mutableStateOf(false) }

    // Rounds to the nearest tenth, for example 0.37 → 3.7 → 4 → 0.4 and 0.64 → 6.4 → 6 → 0.6, then
    // clamps to [0, 1].
    fun snapRatio(x: Float) = ((x * 10).roundToInt() / 10f).coerceIn(0f, 1f)

    // Thumbs are larger than the track, so the box is made track plus thumb tall, and both are
    // centred vertically by `CenterStart`.
    val thumbSize = 28.dp
    val thumbPx = with(density) { thumbSize.toPx() }
    val trackH = 16.dp
    val totalH = trackH + thumbSize

    // Runs when a drag ends or is cancelled: both boundaries snap to tenths and the result is
    // reported. For example, left 0.64 and right 0.88 become 0.6 and 0.9, which reports wrong ≈
    // 0.3 and done ≈ 0.1.
    fun applySnappedRatios() {
        val l = snapRatio(leftFrac)
        val r = snapRatio(rightFrac).coerceAtLeast(l)
        leftFrac = l
        rightFrac = r
        onRatiosChange(r - l, 1f - r)
    }

    // 拖动中按连续值更新，不做磁吸
    fun applyContinuousRatios(l: Float, r: Float) {
        // Clamping the right value into [left, 1] keeps every segment non-negative before the
        // ratios are reported.
        val nextLeft = l.coerceIn(0f, 1f)
        val nextRight = r.coerceIn(nextLeft, 1f)
        leftFrac = nextLeft
        rightFrac = nextRight
        onRatiosChange(nextRight - nextLeft, 1f - nextRight)
    }

    // Copies the incoming ratios into the local boundaries whenever any of them changes. Changes
    // that arrive mid-drag are skipped, so the thumb under the finger is never moved out from
    // under it.
    LaunchedEffect(undoneRatio, wrongRatio, doneRatio) {
        if (!dragging) {
            leftFrac = undoneRatio
            rightFrac = (undoneRatio + wrongRatio).coerceIn(0f, 1f)
        }
    }

    Box(
        Modifier
            .fillMaxWidth()
            .height(totalH)
            .onSizeChanged { width = it.width.toFloat() }
            .pointerInput(width) {
                if (width <= 0f) return@pointerInput
                // Chosen once per gesture in `onDragStart` and kept for the whole drag, even if
                // the finger passes the other thumb.
                var pickedLeft = true

                // The gesture takes the thumb nearest to where it starts, with ties going to the
                // left one. When both thumbs sit on the same spot, a start left of them moves the
                // left one and any other start the right one, so neither gets stuck at an end.
                detectDragGestures(
                    onDragStart = { startOffset ->
                        dragging = true
                        val leftPx = leftFrac * width
                        val rightPx = rightFrac * width
                        pickedLeft = if (leftPx == rightPx) startOffset.x < leftPx
                            else kotlin.math.abs(startOffset.x - leftPx) <= kotlin.math.abs(startOffset.x - rightPx)
                    },
                    onDragCancel = {
                        dragging = false
                        applySnappedRatios()
                    },
                    onDragEnd = {
                        dragging = false
                        applySnappedRatios()
                    },
                    onDrag = { change, _dragAmount ->
                        change.consume()
                        val ratio = (change.position.x / width).coerceIn(0f, 1f)
                        val nextLeft: Float
                        val nextRight: Float
                        if (pickedLeft) {
                            // The left thumb cannot pass the right one. For example, with left 0.3
                            // and right 0.7, dragging the left thumb to 0.9 of the width gives
                            // left 0.7 and right 0.7, so the wrong share becomes 0.
                            nextLeft = ratio.coerceAtMost(rightFrac)
                            nextRight = rightFrac
                        } else {
                            // Likewise, the right thumb stops at the left boundary, so the done
                            // share can grow to 1 − left but the wrong share never goes negative.
                            nextLeft = leftFrac
                            nextRight = ratio.coerceAtLeast(leftFrac)
                        }
                        applyContinuousRatios(nextLeft, nextRight)
                    },
                )
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(trackH)
                .clip(RoundedCornerShape(999.dp)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Compose rejects a weight that is not positive, so each segment is given at least
            // 0.001. An empty category then draws as a barely visible sliver instead of throwing.
            val justUndone = leftFrac.coerceAtLeast(0.001f)
            val justWrong = (rightFrac - leftFrac).coerceAtLeast(0.001f)
            val justDone = (1f - rightFrac).coerceAtLeast(0.001f)
            Box(Modifier.weight(justUndone).fillMaxHeight().background(MixUndone))
            Box(Modifier.weight(justWrong).fillMaxHeight().background(MixWrong))
            Box(Modifier.weight(justDone).fillMaxHeight().background(MixDone))
        }

        // Thumbs are placed only once the width is known. Subtracting half the thumb width centres
        // each thumb on its boundary; for example, 0.7 × 1000 px − 84 / 2 px = 658 px.
        if (width > 0f) {
            val leftThumbX = leftFrac * width - thumbPx / 2
            val rightThumbX = rightFrac * width - thumbPx / 2
            // The left thumb takes the undone colour and the right thumb the done colour, matching
            // the segment at each end of the bar.
            RatioThumb(leftThumbX, thumbSize, MixUndone)
            RatioThumb(rightThumbX, thumbSize, MixDone)
        }
    }
}

/**
 * Draws a round thumb shifted right by `x` pixels, rounded to a whole pixel. The first clip and
 * white background form the ring, and after 4 dp of padding the second clip fills the inner disc
 * with `color`, all above a circular shadow.
 */
@Composable
private fun RatioThumb(
    x: Float,
    size: androidx.compose.ui.unit.Dp,
    color: Color,
) {
    Box(
        Modifier
            .offset { IntOffset(x.roundToInt(), 0) }
            .size(size)
            .shadow(3.dp, CircleShape)
            .clip(CircleShape)
            .background(Color.White)
            .padding(4.dp)
            .clip(CircleShape)
            .background(color),
    )
}

/**
 * In the mixed scope the text lists the per-category split; otherwise it compares the draw count
 * with the pool size. The screen uses the mixed branch only as the ratio card's title and the
 * other branch only as the count card's footer.
 */
private fun drawSummary(ui: RandomPracticeSetupUiState): String =
    if (ui.scope == RandomPracticeScope.MIXED) {
        "将抽出 ${ui.drawCount} 题（未做 ${ui.mixedSplit.undone} · 错题 ${ui.mixedSplit.wrong} · 已做 ${ui.mixedSplit.done}）"
    } else {
        "将抽出 ${ui.drawCount} 题（题库 ${ui.pool.size} 题）"
    }
