package cn.drarozo.paopao.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.drarozo.paopao.ui.components.PaopaoCard
import cn.drarozo.paopao.ui.components.PaopaoTopBar
import cn.drarozo.paopao.ui.layout.ContentWidth
import cn.drarozo.paopao.ui.navigation.Routes
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary

/** 合规清单（无正文）列出的文档。 */
private val COMPLIANCE_DOCS = listOf("collected", "sdk-share", "permissions", "qualifications")

/**
 * 协议 / 说明文档页：标题取 [LegalDocs.title]，正文按行的 kind（h1/h2/meta/note/p/li）渲染。
 * 「合规清单」没有正文，列出其余清单文档，点击经 [onNavigate] 打开。
 */
@Composable
fun LegalScreen(
    docId: String,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit = {},
) {
    val lines = remember(docId) { LegalDocs.lines(docId) }
    Scaffold(
        topBar = { PaopaoTopBar(LegalDocs.title(docId), onBack) },
        containerColor = PageBg,
    ) { pad ->
        ContentWidth(Modifier.fillMaxSize().padding(pad)) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Line ids repeat across documents (privacy and permissions both use p0..p13), so
                // keys are scoped by the document.
                items(lines, key = { "$docId/${it.id}" }) { LegalLineItem(it) }
                if (lines.isEmpty()) {
                    items(COMPLIANCE_DOCS, key = { "$docId/link/$it" }) { id ->
                        PaopaoCard(onClick = { onNavigate(Routes.legal(id)) }) {
                            Row(
                                Modifier.fillMaxWidth().padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(LegalDocs.title(id), color = TextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = TextMuted)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun LegalLineItem(line: LegalLine) {
    when (line.kind) {
        "h1" -> Text(line.text, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp)
        "h2" -> Text(
            line.text,
            Modifier.padding(top = 8.dp),
            color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp,
        )
        "meta" -> Text(line.text, color = TextMuted, fontSize = 12.sp, lineHeight = 18.sp)
        "note" -> Text(
            line.text,
            Modifier.fillMaxWidth()
                .background(BrandBlue.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
                .padding(12.dp),
            color = TextPrimary, fontSize = 13.sp, lineHeight = 20.sp,
        )
        "li" -> Row(verticalAlignment = Alignment.Top) {
            Box(Modifier.padding(top = 8.dp, end = 8.dp).size(5.dp).background(TextMuted, CircleShape))
            Text(line.text, color = TextPrimary, fontSize = 14.sp, lineHeight = 22.sp)
        }
        else -> Text(line.text, color = TextPrimary, fontSize = 14.sp, lineHeight = 22.sp)
    }
}
