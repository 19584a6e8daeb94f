package cn.drarozo.paopao.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.drarozo.paopao.data.SubjectDto
import cn.drarozo.paopao.ui.layout.LocalAppMetrics
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary

@Composable
private fun DetailHighlightsCard(highlights: List<String>) {
    val m = LocalAppMetrics.current
    Column(
        modifier = Modifier.fillMaxWidth().detailCard().padding(m.cardPadding),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        DetailSectionTitle("题库亮点")
        // Two highlights per row; five items give rows of 2, 2 and 1. An empty list leaves only
        // the title.
        highlights.chunked(2).forEach { pair ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                pair.forEach { text ->
                    Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("✓", color = BrandBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(text, color = TextPrimary, fontSize = 13.sp, lineHeight = 20.sp)
                    }
                }
                // A short last row keeps its items at half width
                repeat(2 - pair.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun DetailIntroCard(subject: SubjectDto) {
    val m = LocalAppMetrics.current
    // A blank detailIntro falls through to description. A blank description is still used and
    // yields no lines below.
    val text = subject.detailIntro?.takeIf { it.isNotBlank() } ?: subject.description ?: ""
    // Each non-blank line becomes its own Text, 8dp apart; "a\n\n b" gives two lines, "a" and "b".
    val lines = text.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
    Column(
        modifier = Modifier.fillMaxWidth().detailCard().padding(m.cardPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        DetailSectionTitle("科目介绍")
        // Shown when both sources are null or hold only whitespace.
        if (lines.isEmpty()) Text("暂无详细介绍，开通后即可按实际上架内容练习。", color = TextMuted, fontSize = 13.sp)
        else lines.forEach { Text(it, color = TextPrimary, fontSize = 14.sp, lineHeight = 22.sp) }
    }
}
