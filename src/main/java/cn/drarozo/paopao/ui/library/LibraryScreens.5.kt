package cn.drarozo.paopao.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.CardBorder
import cn.drarozo.paopao.ui.theme.PaopaoShapes
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary

/**
 * Hero stat cell: a bold value above a smaller muted label, both centred horizontally in the
 * column.
 */
@Composable private fun DetailHeroStat(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(label, color = TextMuted, fontSize = 11.sp)
    }
}

/** 详情页分节标题：左侧蓝色竖条 + 半粗体标题。 */
@Composable private fun DetailSectionTitle(title: String) {
    // Vertical centring keeps the 14dp bar level with the 15sp title text.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Clip comes before background so the fill takes the rounded shape; a 2dp radius on a
        // 4dp-wide bar is half its width, so both ends are fully rounded.
        Box(Modifier.width(4.dp).height(14.dp).clip(RoundedCornerShape(2.dp)).background(BrandBlue))
        Spacer(Modifier.width(6.dp))
        Text(title, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 详情页分组卡片：白色圆角 + 描边。 */
private fun Modifier.detailCard(): Modifier =
    this.clip(PaopaoShapes.medium).background(Color.White).border(1.dp, CardBorder, PaopaoShapes.medium)
