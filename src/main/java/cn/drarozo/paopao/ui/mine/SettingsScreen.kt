/*
 * Renders the practice and notification settings page and writes each control's change straight
 * back to the app-wide user settings store. The screen reads the session token, loads settings
 * with it and passes it to every update call, while the settings flow drives what each control
 * shows. Switches, font-size chips and the slider are controlled: they show the stored value and
 * only move when the store's flow emits the edited settings. SettingSwitchRow and SettingLabel are
 * shared row builders used inside the cards.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.UserSettingsStore
import cn.drarozo.paopao.ui.SessionViewModel
import cn.drarozo.paopao.ui.components.PaopaoCard
import cn.drarozo.paopao.ui.components.PaopaoSlider
import cn.drarozo.paopao.ui.components.PaopaoTopBar
import cn.drarozo.paopao.ui.layout.ContentWidth
import cn.drarozo.paopao.ui.layout.LocalAppMetrics
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.CardBorder
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary

/**
 * 设置页：自动下一题 / 即时显示解析 / 题干字号 / 考前提醒 / 每日目标。
 * 每项改动即写入设置存储。
 */
@Composable
fun SettingsScreen(onBack: () -> Unit, sessionVm: SessionViewModel = viewModel()) {
    // The token comes from the session view model as lifecycle-aware state. It is both the key for
    // loading and the first argument of every store.update call below.
    val token by sessionVm.token.collectAsStateWithLifecycle()
    // remember keeps one store reference for this composition rather than reading the application
    // singleton again on each recomposition.
    val store = remember { PaopaoApp.instance.userSettings }
    // collectAsStateWithLifecycle collects only while the lifecycle is at least started, and every
    // control on the page reads from this value.
    val settings by store.settings.collectAsStateWithLifecycle()
    val metrics = LocalAppMetrics.current
    // Keyed on token, so the load runs on first composition and again each time the token value
    // changes.
    LaunchedEffect(token) { store.load(token) }

    // The Scaffold's inner padding is applied so the content starts below the top bar.
    Scaffold(topBar = { PaopaoTopBar(title = "设置", onBack = onBack) }, containerColor = PageBg) { pad ->
        ContentWidth(Modifier.fillMaxSize().padding(pad)) {
            // Scrolls vertically so all three cards stay reachable on short screens. The outer
            // padding comes from the app metrics.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(metrics.pagePadding),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The first card holds the two practice-mode switches. Only the second passes last
                // = true, so a single divider separates them.
                PaopaoCard {
                    Column {
                        SettingSwitchRow(
                            "自动下一题",
                            "单选答对后自动进入下一题（仅练习模式）",
                            settings.practice.autoNext,
                            { v -> store.update(token) { it.practice.autoNext = v } },
                        )
                        SettingSwitchRow(
                            "即时显示解析",
                            "单选作答后立即显示对错与解析（仅练习模式）",
                            settings.practice.instantReveal,
                            { v -> store.update(token) { it.practice.instantReveal = v } },
                            last = true,
                        )
                    }
                }
                PaopaoCard {
                    Column {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("题干字号", color = TextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                            // Each pair is a stored key and its shown label. Tapping a chip writes
                            // the key, so tapping 中 stores "md".
                            for ((k, l) in listOf("lg" to "大", "md" to "中", "sm" to "小")) {
                                // A chip is highlighted only when the stored fontSize equals its
                                // key exactly, so any stored value other than lg, md or sm leaves
                                // no chip selected.
                                val sel = settings.practice.fontSize == k
                                Text(
                                    text = l,
                                    modifier = Modifier
                                        .padding(start = 8.dp)
                                        .background(if (sel) BrandBlue else Color(0xFFF0F3F8), RoundedCornerShape(8.dp))
                                        .clickable { store.update(token) { it.practice.fontSize = k } }
                                        .padding(horizontal = 14.dp, vertical = 7.dp),
                                    color = if (sel) Color.White else TextPrimary,
                                    fontSize = 13.sp,
                                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                                )
                            }
                        }
                        // Section label for the reminder switch that follows. The row itself
                        // repeats the same title.
                        SettingLabel("考前提醒", Modifier.padding(start = 16.dp, top = 16.dp))
                        SettingSwitchRow(
                            "考前提醒",
                            "按考试日期提前提醒（通道上线后生效）",
                            settings.notify.examRemind,
                            { v -> store.update(token) { it.notify.examRemind = v } },
                            last = true,
                        )
                    }
                }
                // 每日目标：10–100 题
                PaopaoCard {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("每日目标", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text("今日答题达标的打卡条件（10–100 题）", color = TextMuted, fontSize = 12.sp)
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Shows settings.dailyGoal as stored. Only the slider position below
                            // is clamped.
                            Text("${settings.dailyGoal}", color = BrandBlue, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Text("题", color = TextMuted, fontSize = 13.sp)
                            // The position is clamped to 10–100 so any stored goal still draws
                            // inside the track. Each drag step calls update with the value
                            // truncated toward zero and then clamped, so 37.8 is stored as 37.
                            PaopaoSlider(
                                value = settings.dailyGoal.toFloat().coerceIn(10f, 100f),
                                onValueChange = { f -> store.update(token) { it.dailyGoal = f.toInt().coerceIn(10, 100) } },
                                valueRange = 10f..100f,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
                // Adds space below the last card on top of the column's 12dp spacing.
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/**
 * The 8dp bottom padding is chained after the caller's modifier, so any padding the caller passes
 * sits outside it.
 */
@Composable
private fun SettingLabel(
    text: String,
    modifier: Modifier = Modifier,
) = Text(text, modifier = modifier.padding(bottom = 8.dp), color = TextMuted, fontSize = 13.sp)

/**
 * Builds one settings row with a title, a muted subtitle and a trailing switch. An inset divider
 * follows unless the row is the last in its card.
 */
@Composable
private fun SettingSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    last: Boolean = false,
) {
    Column {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width left over by the switch, which keeps
            // the switch at the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = TextPrimary, fontSize = 15.sp)
                Text(subtitle, color = TextMuted, fontSize = 12.sp)
            }
            // The callback receives the requested new state. The switch only shows it once the
            // caller's store update feeds back through checked.
            Switch(checked = checked, onCheckedChange = onCheckedChange)
        }
        // A thin divider in CardBorder colour, inset 16dp on both sides.
        if (!last) HorizontalDivider(Modifier.padding(horizontal = 16.dp), 0.5.dp, CardBorder)
    }
}
