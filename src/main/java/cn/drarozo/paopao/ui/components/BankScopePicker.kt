/*
 * Shows the current subject scope in a card row and opens a right-aligned popup that lists
 * question banks to choose from. A LaunchedEffect keyed on a retry counter loads the banks, drops
 * archived ones and duplicate ids, and sets loading and error flags that drive both the row label
 * and the popup content. A second effect picks the first bank when the all-subjects option is off
 * and nothing is chosen. The row's measured size places the popup and sets its width. Choices
 * reach the caller only through onSelect, where an empty id means all subjects.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.BankDto
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.CardBorder
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary

import java.util.concurrent.CancellationException

/** 顶部「科目」范围：全部科目 / 单题库。 */
@Composable
fun BankScopePicker(
    currentBankId: String,
    includeAll: Boolean,
    onSelect: (bankId: String) -> Unit,
) {
    // Holds the filtered bank list; it starts empty, so the label and menu show the loading or
    // empty text until the first fetch finishes.
    var banks by remember { mutableStateOf<List<BankDto>>(emptyList()) }
    var expanded by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf(false) }
    // Incrementing this counter is the only way to rerun the load effect; both retry buttons do
    // it.
    var retryTick by remember { mutableIntStateOf(0) }
    // Set in pixels by onSizeChanged; both sizes stay 0 until the first layout pass, and the
    // popup's offset and width are taken from them.
    var anchorHeightPx by remember { mutableStateOf(0) }
    var anchorWidthPx by remember { mutableStateOf(0) }

    // Runs on first composition and again each time retryTick changes; a new key cancels a load
    // that is still running.
    LaunchedEffect(retryTick) {
        loading = true
        loadError = false
        try {
            // Archived banks are dropped first, then distinctBy keeps the first entry for each id,
            // so [A, B, A2] with A2 sharing A's id becomes [A, B].
            banks = PaopaoApp.instance.banks.list()
                .filter { !it.archived }
                .distinctBy { it.id }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being shown as a load
            // error; the finally block still clears loading.
            throw e
        } catch (_: Exception) {
            // Any other failure keeps the previous banks value and only raises the error flag,
            // which swaps the arrow for a retry button.
            loadError = true
        } finally {
            loading = false
        }
    }

    // Keyed on the list and the selection, so the auto-pick fires after a load and again if the
    // parent clears the id.
    LaunchedEffect(banks, currentBankId) {
        // 全部科目不是默认范围；只有单题库页面自动选中第一个。
        if (!includeAll && currentBankId.isBlank() && banks.isNotEmpty()) {
            // Once the parent passes this id back as currentBankId, the blank check fails and the
            // effect does nothing more.
            onSelect(banks.first().id)
        }
    }

    // Order matters: with includeAll and a blank id the all-subjects text wins; a set id whose
    // bank is not in the list shows a generic current-subject text rather than the raw id; the
    // loading or empty text appears only when no id is set.
    val label = when {
        includeAll && currentBankId.isBlank() -> "全部科目"
        currentBankId.isNotBlank() -> banks.find { it.id == currentBankId }?.name ?: "当前科目"
        loading -> "加载科目中…"
        else -> "暂无题库"
    }

    // Read outside the popup lambda and used to convert the gap and the anchor width between dp
    // and pixels.
    val density = LocalDensity.current
    // 记录触发区尺寸，用于定位弹窗并设定其宽度。
    Box(modifier = Modifier.fillMaxWidth().onSizeChanged {
        anchorWidthPx = it.width; anchorHeightPx = it.height
    }) {
        PaopaoCard {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !loading && (includeAll || banks.isNotEmpty())) {
                        // The row is clickable only after loading ends and there is something to
                        // pick, either the all entry or at least one bank; after an error with no
                        // banks and includeAll false, only the inline retry button responds.
                        expanded = true
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "科目",
                    color = TextMuted,
                    fontSize = 13.sp
                )
                Text(
                    label,
                    color = TextPrimary,
                    fontSize = 15.sp,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // On error the trailing arrow is replaced by an inline retry button.
                if (loadError) {
                    TextButton(onClick = { retryTick++ }) { Text("重试") }
                } else {
                    Icon(Icons.Filled.ExpandMore, contentDescription = "选择科目", tint = TextMuted)
                }
            }
        }

        // 弹窗右对齐，放在触发区下方 6dp 处。
        if (expanded) {
            // The vertical offset is the anchor height plus 6dp, so a 48px row at density 3 puts
            // the popup top 48 + 18 = 66px below the Box's top.
            val gapPx = with(density) { 6.dp.roundToPx() }
            // TopEnd lines up the popup's right edge with the Box's; focusable lets outside taps
            // and back presses close it through onDismissRequest.
            Popup(
                alignment = Alignment.TopEnd,
                offset = IntOffset(0, anchorHeightPx + gapPx),
                onDismissRequest = { expanded = false },
                properties = PopupProperties(focusable = true),
            ) {
                // 宽度与触发区一致，题库多时往下滚
                val side = with(density) { anchorWidthPx.toDp() }
                // Height is capped at 380dp; past that, the column inside scrolls.
                Surface(
                    modifier = Modifier
                        .width(side)
                        .heightIn(max = 380.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White,
                    tonalElevation = 0.dp,
                    shadowElevation = 10.dp,
                    border = BorderStroke(1.dp, CardBorder),
                ) {
                    Column(
                        modifier = Modifier
                            .verticalScroll(rememberScrollState())
                            .padding(6.dp),
                    ) {
                        // Follows the same state order as the row: loading first, then the error,
                        // then the list.
                        if (loading) {
                            ScopeMenuHint("加载科目中…")
                        } else if (loadError) {
                            ScopeMenuRetry(onRetry = { retryTick++ })
                        } else {
                            if (includeAll) {
                                // A blank id means all subjects, so this entry is marked as chosen
                                // exactly when no bank is selected.
                                val chosen = currentBankId.isBlank()
                                // Choosing all closes the popup and reports an empty id.
                                ScopeMenuItem(
                                    "全部科目",
                                    chosen,
                                    onClick = { expanded = false; onSelect("") },
                                    leading = { tint ->
                                        Icon(
                                            Icons.Filled.Menu,
                                            contentDescription = null,
                                            tint = tint,
                                            modifier = Modifier.size(18.dp),
                                        )
                                    },
                                )
                                HorizontalScopeDivider()
                            }
                            // Each bank row closes the popup before reporting its id; only the row
                            // whose id equals currentBankId shows as selected.
                            banks.forEach { b ->
                                val chosen = currentBankId == b.id
                                ScopeMenuItem(b.name, chosen, onClick = {
                                    expanded = false; onSelect(b.id)
                                })
                            }
                            // With includeAll the all entry is always listed, so this hint appears
                            // only when the menu would otherwise be empty.
                            if (banks.isEmpty() && !includeAll) {
                                ScopeMenuHint("暂无题库")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One menu row: the selected flag sets the tint, the font weight, a faint blue background and a
 * trailing check icon.
 */
@Composable
private fun ScopeMenuItem(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    leading: (@Composable (Color) -> Unit)? = null,
) {
    val tint = if (selected) BrandBlue else TextPrimary
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) BrandBlue.copy(alpha = 0.08f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The leading slot receives the same tint, so its icon colour follows the selection.
        leading?.invoke(tint)
        Text(
            label,
            color = tint,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (selected) {
            Icon(
                Icons.Filled.Check,
                contentDescription = "已选择",
                tint = BrandBlue,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

/**
 * Muted, padded text used in the menu for the loading and empty states.
 */
@Composable
private fun ScopeMenuHint(text: String) {
    Text(
        text,
        color = TextMuted,
        fontSize = 14.sp,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
    )
}

/**
 * A full-width retry button shown in the menu after a failed load; the caller passes the counter
 * increment.
 */
@Composable
private fun ScopeMenuRetry(onRetry: () -> Unit) {
    TextButton(
        onClick = onRetry,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("重试") }
}

/**
 * A 0.5dp line in the card border colour, inset 6dp on each side, that separates the all entry
 * from the bank list.
 */
@Composable
private fun HorizontalScopeDivider() {
    Box(
        modifier = Modifier
            .padding(horizontal = 6.dp, vertical = 3.dp)
            .fillMaxWidth()
            .height(0.5.dp)
            .background(CardBorder),
    )
}
