package cn.drarozo.paopao.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.drarozo.paopao.data.ApiConfig
import cn.drarozo.paopao.data.SubjectDto
import cn.drarozo.paopao.ui.components.SubjectTagRow
import cn.drarozo.paopao.ui.layout.LocalAppMetrics
import cn.drarozo.paopao.ui.theme.bookCoverColor
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.DangerRed
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.SuccessGreen
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary
import coil.compose.AsyncImage

// Hero card at the top of the library detail view.
// It draws the cover (or an initial letter), the title, access and exam
// badges, tags, the exam note, and a row of summary statistics.

// === Hero card ===
// Card: left 96x128 cover + right (title + badges + tags + exam note),
// followed by a stat strip on a page-bg-filled band.
@Composable
private fun DetailHero(dto: SubjectDto, owned: Boolean) {
    val m = LocalAppMetrics.current
    val coverUrl = ApiConfig.assetUrl(dto.bookCoverUrl)
    Column(
        modifier = Modifier.fillMaxWidth().detailCard().padding(m.cardPadding),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 封面 - 96×128
        Box(
            modifier = Modifier
                .width(96.dp)
                .height(128.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(bookCoverColor(dto.id)),
        ) {
            // A blank asset URL falls back to the name's first letter. The bookCoverColor
            // background sits under both the image and the letter, so the cover box keeps its
            // colour while the image loads or if it fails.
            if (coverUrl.isNotBlank()) {
                AsyncImage(
                    model = coverUrl,
                    contentDescription = dto.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // An empty name shows "?" instead of a letter.
                Text(
                    dto.name.firstOrNull()?.toString() ?: "?",
                    fontSize = 40.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    color = Color.White.copy(alpha = 0.4f),
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        }
        // 右侧信息
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // 标题 - 18sp Bold TextPrimary, 2-line clamp
            Text(
                dto.name,
                fontSize = 18.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                color = TextPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // 状态 - 12sp Medium, 已拥有 SuccessGreen / 免费体验 BrandBlue; 距考试 <=7 天 DangerRed
            if (owned || dto.isFreeExperience || (dto.daysUntilExam ?: -1) >= 0) {
                // This row appears only when at least one badge will draw. A null daysUntilExam
                // counts as -1, so it shows no exam badge and adds no row.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (owned || dto.isFreeExperience) {
                        // Owned takes precedence, so a subject that is owned and also a free
                        // experience shows only the owned label in green.
                        Text(
                            if (owned) "已拥有" else "免费体验",
                            fontSize = 12.sp,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                            color = if (owned) SuccessGreen else BrandBlue,
                        )
                    }
                    // Negative days mean the exam has passed, so no badge is shown. 0 reads as
                    // exam today. From 1 to 7 the badge is DangerRed, so 3 is red and 10 is
                    // BrandBlue.
                    dto.daysUntilExam?.takeIf { it >= 0 }?.let { d ->
                        Text(
                            if (d == 0) "今天考试" else "距考试 $d 天",
                            fontSize = 12.sp,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                            color = if (d <= 7) DangerRed else BrandBlue,
                        )
                    }
                }
            }
            if (dto.tags.isNotEmpty()) {
                SubjectTagRow(dto.tags)
            }
            // A blank note is treated as absent.
            dto.examDateNote?.takeIf { it.isNotBlank() }?.let { note ->
                Text(note, fontSize = 12.sp, color = TextMuted, lineHeight = 18.sp)
            }
        }
    }
    // 数据统计 - PageBg-filled band, radius 10
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(PageBg, RoundedCornerShape(10.dp))
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        DetailHeroStat(dto.resolvedQuestionCount.toString(), "题目")
        // A missing count shows 0 papers rather than hiding the stat.
        DetailHeroStat((dto.count?.papers ?: 0).toString(), "试卷")
        // Without an exam date the strip has two stats. SpaceEvenly spreads two or three items
        // across the full width.
        dto.examDate?.let { DetailHeroStat(it, "考试日期") }
    }
    }
}
