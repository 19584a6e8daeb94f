package cn.drarozo.paopao.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.drarozo.paopao.data.ApiConfig
import cn.drarozo.paopao.ui.layout.LocalAppMetrics
import cn.drarozo.paopao.ui.theme.TextPrimary
import coil.compose.AsyncImage

/**
 * Renders a two-column grid of 120dp tiles cropped to fill. With an empty list, only the heading
 * is drawn.
 */
@Composable
private fun DetailImagesCard(urls: List<String>, onPreview: (String) -> Unit) {
    val metrics = LocalAppMetrics.current

    Column(
        modifier = Modifier.fillMaxWidth().detailCard().padding(metrics.cardPadding),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("题库展示", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // Two images per row; a short last row is padded with spacers.
        urls.chunked(2).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // onPreview receives the url exactly as given. Only the image load resolves it
                // through ApiConfig.assetUrl.
                row.forEach { url ->
                    AsyncImage(
                        model = ApiConfig.assetUrl(url),
                        contentDescription = null,
                        modifier = Modifier
                            .weight(1f)
                            .height(120.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .clickable { onPreview(url) },
                        contentScale = ContentScale.Crop,
                    )
                }
                // The spacer takes the weight an absent image would have had, so a lone last image
                // stays half-width like the rest instead of stretching across the row. With 3
                // urls, the rows are [a, b] and [c, spacer].
                repeat(2 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * The body text uses a 22sp line height for its 14sp font.
 */
@Composable
private fun DetailTextCard(title: String, text: String) {
    val metrics = LocalAppMetrics.current

    Column(
        modifier = Modifier.fillMaxWidth().detailCard().padding(metrics.cardPadding),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        DetailSectionTitle(title)
        Text(text, color = TextPrimary, fontSize = 14.sp, lineHeight = 22.sp)
    }
}
