/*
 * Builds the body of one paper card: a weighted column with the paper name and a one-line status,
 * then a pill badge or a chevron at the row's end. The composable only reads the values of the
 * states it is given, so any change to the per-paper done counts, the unavailable-progress set or
 * the continue snapshot recomposes the card. Locked and empty are checked in that order for both
 * the subtitle and the trailing element.
 */
package cn.drarozo.paopao.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.drarozo.paopao.data.ContinueSnapshot
import cn.drarozo.paopao.data.PaperDto
import cn.drarozo.paopao.data.PaperRecordLine
import cn.drarozo.paopao.data.mergedPracticedCount
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary

// 试卷卡片内容段（标题 / 进度文案 / 锁定徽标或向右箭头）
@Composable
fun PaperCardContent(
    locked: Boolean,
    empty: Boolean,
    paper: PaperDto,
    doneByPaper: MutableState<Map<String, Int>>,
    progressUnavailable: MutableState<Set<String>>,
    subjectId: String,
    currentSnapshot: State<ContinueSnapshot?>,
) {
    run {
        Row(
            Modifier.padding(16.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Weight 1f lets the text column take all the width the badge or chevron leaves, which
            // keeps the trailing element at the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    paper.name,
                    fontWeight = FontWeight.SemiBold,
                    color = if (empty || locked) TextMuted else TextPrimary,
                )
                // After a restart, the locally stored done count for this paper is dropped, so
                // only the paper's own fields feed the merge.
                val practiced = if (paper.practiceRestarted) {
                    null
                } else {
                    doneByPaper.value[paper.id]
                }
                val mergedPracticed = mergedPracticedCount(
                    null,
                    paper.answeredCount,
                    practiced,
                    paper.practiceRestarted,
                )
                Text(
                    when {
                        // Locked takes priority over empty, so a paper that is both shows the base
                        // line and never the no-questions text; a null question count shows as 0.
                        locked -> PaperRecordLine.base(paper.questionCount ?: 0, null)
                        empty -> "暂无题目 · 无法开始"
                        // This text needs both conditions, so a paper listed in the set still
                        // shows its normal subtitle whenever a merged count exists.
                        mergedPracticed == null && paper.id in progressUnavailable.value ->
                            "进度暂不可用 · 共 ${paper.questionCount ?: 0} 题"
                        else -> PaperRecordLine.subtitle(
                            paper.questionCount ?: 0,
                            mergedPracticed,
                            resumeIndexOf(subjectId, currentSnapshot.value, paper),
                            paper.durationMinutes,
                            paper.attempted,
                            paper.lastScore,
                            false,
                        )
                    },
                    fontSize = 13.sp,
                    color = TextMuted,
                )
            }
            // An empty paper that is not locked gets neither a badge nor a chevron, which matches
            // its cannot-start subtitle.
            if (locked) {
                Text(
                    "开通解锁",
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 12.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(BrandBlue)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
            } else if (!empty) {
                // With a null description, accessibility services do not announce the chevron.
                Icon(
                    Icons.Filled.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = TextMuted,
                )
            }
        }
    }
}
