package cn.drarozo.paopao.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import cn.drarozo.paopao.data.PaperDto

// 试卷列表项：已锁定的先走付费，空试卷给提示，其余进入选题
internal fun LazyListScope.paperItems(
    paperItems: List<PaperDto>,
    payForCreate: MutableState<PendingPaperCreate?>,
    payOpen: MutableState<Boolean>,
    tip: MutableState<String?>,
    pickPaper: MutableState<PaperDto?>,
    subjectId: String,
    currentSnapshot: State<Map<String, Int>>,
) {
    // Each paper becomes one lazy-list row; clicks only write the passed-in states, so the caller
    // owns any dialogs or navigation that react to them.
    items(
        items = paperItems,
    ) { paper ->
        val cnt = paper.questionCount ?: 0
        // A null question count is treated as zero, so a paper with no reported count counts as
        // empty.
        val emptyPaper = cnt <= 0
        // Locked wins over empty: a locked paper with zero questions still goes to payment, never
        // to the empty tip.
        val lockedPaper = paper.locked
        cn.drarozo.paopao.ui.components.PaopaoCard(
            modifier = Modifier.testTag(cn.drarozo.paopao.ui.testing.TestTags.paperCard(paper.id)),
            onClick = {
                if (lockedPaper) {
                    // The pending purchase carries no question ids (empty list), unlike other
                    // pending creates, and is tagged EXAM so the payment flow knows to start an
                    // exam.
                    payForCreate.value = PendingPaperCreate("试卷：${paper.name}", emptyList(), "试卷考试", PendingPaperAction.EXAM)
                    payOpen.value = true
                } else if (emptyPaper) {
                    tip.value = "试卷「${paper.name}」暂无题目"
                } else pickPaper.value = paper
            },
        ) {
            PaopaoRowItem(
                leading = {
                    Box(
                        Modifier
                            .size(46.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .background(PlainPalette.PassGradientStart),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Outlined.MenuBook, contentDescription = null,
                            tint = PaopaoColors.Primary, modifier = Modifier.size(24.dp)
                        )
                    }
                },
                title = paper.name,
                subtitle = if (lockedPaper) {
                    "契约仿写 · ${paper.questionCount ?: 0} 题 · ¥%.2f".format(paper.price ?: 0.0)
                } else {
                    "契约仿写 · ${paper.questionCount ?: 0} 题"
                },
                subtitleStyle = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                trailing = {
                    when {
                        // Trailing icon order mirrors the click order: lock, then empty, then the
                        // attempt badge.
                        lockedPaper -> Icon(
                            Icons.Outlined.Lock, contentDescription = null,
                            tint = PaopaoColors.NeedPay, modifier = Modifier.size(18.dp)
                        )
                        // Empty papers show an open-lock icon in tertiary tint, the same size as
                        // the locked icon.
                        emptyPaper -> Icon(
                            Icons.Outlined.LockOpen, contentDescription = null,
                            tint = PaopaoColors.TextTertiary, modifier = Modifier.size(18.dp)
                        )
                        else -> StatusBadge(
                            // 有考试记录时显示次数
                            text = currentSnapshot.value["$subjectId:${paper.id}"]?.let { "已考 $it 次" } ?: "未解锁",
                            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface
                                .copy(alpha = 0.12f)
                        )
                    }
                }
            )
        }
    }
}
