/*
 * Renders one paper row of a chapter list as a card with a scrolling title and a status chip. Taps
 * write into mutable states the caller owns. A locked paper opens the pay prompt. A paper with no
 * questions sets a tip message. Any other paper becomes the picked paper. The chip shows done over
 * total, and the row matching the current continue snapshot is coloured apart from the rest.
 */
package cn.drarozo.paopao.ui.list

import androidx.compose.foundation.MarqueeAnimationMode
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.drarozo.paopao.data.ContinueSnapshot
import cn.drarozo.paopao.data.PaperDto
import cn.drarozo.paopao.ui.components.PaopaoCard
import cn.drarozo.paopao.ui.components.PaopaoStatusChip

class ChapterItemContent(
    private val items: List<PaperDto>,
    private val payOpen: MutableState<Boolean>,
    private val tip: MutableState<String?>,
    private val pickPaper: MutableState<PaperDto?>,
    private val doneByPaper: MutableState<Map<String, Int?>>,
    private val progressUnavailable: MutableState<Boolean>,
    private val subjectId: String,
    private val currentSnapshot: State<ContinueSnapshot?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val paper = items[index]

        // A null question count is treated as zero, so a paper with a missing count behaves like
        // an empty one.
        val noQuestions =  (paper.questionCount ?: 0) <= 0

        val locked =  paper.locked

        // The lambda is rebuilt when the lock state, the emptiness or the paper changes. Because
        // locked is checked first, a locked empty paper opens payment rather than the tip.
        val onClick: () -> Unit = remember(locked, noQuestions, paper) {{
            when {
                locked -> {
                    payOpen.value = true
                }
                noQuestions -> {
                    tip.value = "该章暂无题目"
                }
                else -> pickPaper.value = paper
            }
        }
        }

        PaopaoCard(onClick = onClick) {
            // Removes ordinals such as 第三、 or 第12. from the title, so "第三、函数" shows as "函数". The
            // pattern is unanchored, so a matching ordinal is removed anywhere in the name.
            val stem = paper.name.replace(Regex("第[一二三四五六七八九十百1234567890]+[、\\.]"), "").trim()

            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 gives the title the width the chip leaves over. The marquee scrolls it
                // endlessly after 300 ms when it overflows its single line.
                Text(
                    text = "$stem ",
                    modifier = Modifier.weight(1.0F).basicMarquee(
                        iterations = Int.MAX_VALUE,
                        animationMode = MarqueeAnimationMode.Immediately,
                        initialDelayMillis = 300,
                        velocity = 35.dp
                    ),
                    maxLines = 1,
                    softWrap = false,
                    fontWeight = FontWeight.SemiBold
                )
                // The chip branches follow the same order as the click branches. In the count
                // case, a restarted practice or a paper missing from doneByPaper shows "--". So 12
                // questions with 5 done reads 5/12, and otherwise --/12.
                when {
                    locked -> PaopaoStatusChip(
                        text = "未解锁",
                        containerColor =  MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.62f),
                        contentColor = MaterialTheme.colorScheme.onErrorContainer
                    )
                    noQuestions -> PaopaoStatusChip(
                        text = "暂无数据",
                        containerColor =  MaterialTheme.colorScheme.secondaryContainer,
                        contentColor = MaterialTheme.colorScheme.onSecondaryContainer
                    )
                    else -> PaopaoStatusChip(
                        text = "${(if (paper.practiceRestarted) null else doneByPaper.value[paper.id])?.let {"$it/"} ?: "--/"}${if (noQuestions) 0 else paper.questionCount}",
                        // The paper in the current snapshot is highlighted, and other papers turn
                        // error-coloured when progress could not be loaded.
                        containerColor = when {
                                // With no snapshot, null is compared against the id, so every row
                                // takes the non-current colours.
                                currentSnapshot.value?.paperId != paper.id ->  if (progressUnavailable.value ) MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.62f) else MaterialTheme.colorScheme.secondaryContainer
                                else -> MaterialTheme.colorScheme.primaryContainer
                            },
                    contentColor = when {
                            currentSnapshot.value?.paperId != paper.id ->  if (progressUnavailable.value ) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSecondaryContainer
                            else -> MaterialTheme.colorScheme.onPrimaryContainer
                        }
                    )
                }
            }
        }
    }
}
