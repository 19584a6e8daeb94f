package cn.drarozo.paopao.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.ui.components.PaopaoCard
import cn.drarozo.paopao.ui.components.PaopaoTopBar
import cn.drarozo.paopao.ui.components.PrimaryButton
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.CardBorder
import cn.drarozo.paopao.ui.theme.DangerRed
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary
import kotlinx.coroutines.launch

/** 意见反馈：问题描述（必填）+ 联系方式（选填），提交到服务器；回复以消息形式送达。 */
@Composable
fun FeedbackScreen(onBack: () -> Unit) {
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var content by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = { PaopaoTopBar("意见反馈", onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = PageBg,
    ) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PaopaoCard {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    val fieldColors = OutlinedTextFieldDefaults.colors(focusedBorderColor = BrandBlue, unfocusedBorderColor = CardBorder)
                    Text("问题描述", color = TextPrimary, fontWeight = FontWeight.Medium)
                    OutlinedTextField(
                        value = content, onValueChange = { content = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("请描述你遇到的问题或建议") },
                        minLines = 5,
                        colors = fieldColors,
                    )
                    Text("联系方式（选填）", color = TextPrimary, fontWeight = FontWeight.Medium)
                    OutlinedTextField(
                        value = contact, onValueChange = { contact = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("手机号 / 邮箱，便于我们联系你") },
                        singleLine = true,
                        colors = fieldColors,
                    )
                    error?.let { Text(it, color = DangerRed, fontSize = 13.sp) }
                    PrimaryButton(
                        text = if (sending) "提交中…" else "提交反馈",
                        enabled = !sending,
                        onClick = onClick@{
                            error = null
                            val text = content.trim()
                            if (text.isBlank()) { error = "请填写问题描述"; return@onClick }
                            scope.launch {
                                sending = true
                                runCatching {
                                    PaopaoApp.instance.me.feedback(text, contact.trim())
                                    content = ""
                                    snackbar.showSnackbar("反馈已提交，感谢你的建议")
                                    onBack()
                                }.onFailure { error = it.message ?: "提交失败" }
                                sending = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            Text("我们处理后会通过消息回复你。", color = TextMuted, fontSize = 12.sp)
        }
    }
}
