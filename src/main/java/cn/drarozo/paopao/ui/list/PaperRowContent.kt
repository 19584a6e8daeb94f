/*
 * Draws one paper row: the paper name and a one-line status on the left, and on the right an
 * unlock badge, a chevron, or nothing. Locked and empty papers are drawn muted and get fixed
 * status text. Only a paper that is neither locked nor empty gets the full progress subtitle. That
 * subtitle combines the paper's counts and score, a resume position worked out from the current
 * continue snapshot, and whether an exam is running for it. The snapshot arrives as State, so
 * reading its value here makes the row recompose when it changes.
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
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary

@Composable
private fun PaperRowContent(
    paper: PaperDto,
    locked: Boolean,
    empty: Boolean,
    subjectId: String,
    currentSnapshot: State<ContinueSnapshot?>,
) {
    run {
        // A missing question count is passed as 0 to both subtitle builders.
        val qn = paper.questionCount ?: 0
        Row(
            modifier = Modifier.padding(16.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // The name is muted whenever the paper cannot be started, whether it is locked or
                // has no questions.
                Text(
                    text = paper.name,
                    color = if (locked || empty) TextMuted else TextPrimary,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text =
                        when {
                            // Locked is checked first, so a locked paper with no questions still
                            // gets the base line, with null as its second argument, rather than
                            // the empty message.
                            locked -> PaperRecordLine.base(qn, null)
                            empty -> "暂无题目 · 无法开始"
                            else -> {
                                // Only this branch touches the snapshot, so locked or empty rows
                                // never call resumeIndexOf or examRunning.
                                val s = currentSnapshot
                                PaperRecordLine.subtitle(
                                    qn,
                                    paper.answeredCount,
                                    resumeIndexOf(subjectId, s.value, paper),
                                    paper.durationMinutes,
                                    paper.attempted,
                                    paper.lastScore,
                                    examRunning(subjectId, s, paper),
                                )
                            }
                        },
                    color = TextMuted,
                    fontSize = 13.sp,
                )
            }
            // This uses the same order as the subtitle: locked shows the unlock badge, empty shows
            // no trailing element, and any other paper shows a chevron.
            if (locked) {
                Text(
                    text = "开通解锁",
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(BrandBlue)
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 12.sp,
                )
            } else if (!empty) {
                // The chevron only decorates the row, so it has no content description.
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
