/*
 * Uploads a document picked by the user to an AI parsing service for one bank, then shows the
 * tasks that process it in the background. The picked file is read into memory by readFileAsPart,
 * sent with uploadParse, and the task list is reloaded through the shared refresh lambda. The
 * tasks state drives a polling effect that reloads every five seconds while any task is PARSING.
 * TaskCard draws one task and hands its retry and delete actions back to the screen, which reports
 * failures in the shared error text.
 */
package cn.drarozo.paopao.ui.banks

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.R
import cn.drarozo.paopao.data.AiImportTaskItem
import cn.drarozo.paopao.data.AiRepository
import cn.drarozo.paopao.ui.components.EmptyState
import cn.drarozo.paopao.ui.components.GhostButton
import cn.drarozo.paopao.ui.components.PaopaoCard
import cn.drarozo.paopao.ui.components.PaopaoTopBar
import cn.drarozo.paopao.ui.components.PrimaryButton
import cn.drarozo.paopao.ui.layout.ContentWidth
import cn.drarozo.paopao.ui.layout.LocalAppMetrics
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.DangerRed
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * AI 批量导入：上传文档生成异步处理任务，列表显示进度；轮询直到所有任务终态。
 */
@Composable
fun AiImportScreen(bankId: String, onBack: () -> Unit) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition, which
    // also stops uploads, polling reloads and retries in flight.
    val scope = rememberCoroutineScope()
    val ai: AiRepository = remember { PaopaoApp.instance.ai }
    val ctx = LocalContext.current
    val m = LocalAppMetrics.current

    var tasks by remember { mutableStateOf<List<AiImportTaskItem>>(emptyList()) }
    var uploading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var uploadFinished by remember { mutableStateOf(false) }

    // Refresh only launches a coroutine and returns at once; a failed load is swallowed, so tasks
    // keeps its last list. Keying remember on bankId means the lambda always loads the current
    // bank.
    val refresh: () -> Unit = remember(scope, ai, bankId) {
        { scope.launch { runCatching { tasks = ai.tasks(bankId) } } }
    }

    // OpenDocument hands back null when the user cancels the picker, and nothing changes then.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // Setting uploading disables the button until this upload ends, and clearing error
            // drops the message left by an earlier failure.
            uploading = true; error = null
            runCatching {
                // readFileAsPart throws when the stream cannot be opened, so a read failure
                // reaches the same onFailure branch as a failed upload.
                val (fileName, bytes, mime) = ctx.readFileAsPart(uri)
                ai.uploadParse(bankId, fileName, bytes, mime)
                // This is set only once uploadParse returns without throwing, and nothing on this
                // screen resets it, so the upload card stays replaced from then on.
                uploadFinished = true
                // Refresh launches its own coroutine, so a failed reload here never turns the
                // upload into an error.
                refresh()
            }.onFailure { error = it.message ?: "上传失败" }
            // Reached after both success and failure, because runCatching has already caught any
            // exception.
            uploading = false
        }
    }

    // Loads the list once per bankId; polling only starts after this brings back a PARSING task.
    LaunchedEffect(bankId) { refresh() }
    // 有进行中任务就轮询
    LaunchedEffect(tasks) {
        // Only PARSING counts as in progress; FAILED and every other status stop the polling. The
        // loop goes on when a poll brings back an equal list or fails, which leaves the key as it was.
        while (tasks.any { it.status == "PARSING" }) {
            // Each unequal list from refresh restarts this effect, so the five-second wait starts
            // over after every change.
            delay(5_000)
            refresh()
        }
    }

    Scaffold(topBar = { PaopaoTopBar("导入试卷", onBack) }, containerColor = PageBg) { pad ->
        ContentWidth(Modifier.fillMaxSize().padding(pad)) {
        Column(
            Modifier.fillMaxSize().padding(m.pagePadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // After a successful upload the notice card takes the place of the upload card.
            if (uploadFinished) {
                PaopaoCard {
                    Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            Icons.Filled.CheckCircle, contentDescription = null,
                            tint = BrandBlue, modifier = Modifier.size(36.dp),
                        )
                        Text(
                            "文档已上传，AI正在后台识别试题，请稍后查看处理结果。",
                            color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            "处理完成后，即可完善试题内容等操作，无需在此界面等待。",
                            color = TextMuted, fontSize = 12.sp, lineHeight = 18.sp,
                        )
                    }
                }
            } else {
                PaopaoCard {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            "选择文档（txt / docx / xlsx / pdf）上传，后台批量处理为试卷与题目；处理完成后可一键入库。",
                            color = TextMuted, fontSize = 13.sp, lineHeight = 20.sp,
                        )
                        // The four MIME types given to OpenDocument match the txt, docx, xlsx and
                        // pdf formats named in the hint above.
                        PrimaryButton(
                            if (uploading) "上传处理中…" else "选择文件上传", onClick = {
                                picker.launch(
                                    arrayOf(
                                        "text/*", "application/pdf",
                                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                                    ),
                                )
                            },
                            modifier = Modifier.fillMaxWidth(), enabled = !uploading,
                        )
                    }
                }
            }
            // Upload, retry and delete failures land here, whichever card is shown.
            error?.let { Text(it, color = DangerRed, fontSize = 13.sp) }

            Text("处理任务", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // An empty list shows this placeholder, and so does a list that has never loaded,
            // because failed loads leave it empty.
            if (tasks.isEmpty()) EmptyState("暂无处理任务", "上传文档后，这里会显示处理进度", R.drawable.empty_no_content)
            else LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying by id keeps each card tied to its task when a refresh reorders the list.
                // Retry and delete reload the list only when the call succeeds; a failure whose
                // message is null sets error to null, so no text appears.
                items(tasks, key = { it.id }) { t ->
                    TaskCard(
                        t,
                        onRetry = { scope.launch { runCatching { ai.retry(t.id); refresh() }.onFailure { error = it.message } } },
                        onDelete = { scope.launch { runCatching { ai.deleteTask(t.id); refresh() }.onFailure { error = it.message } } },
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        }
    }
}

@Composable
internal fun TaskCard(t: AiImportTaskItem, onRetry: () -> Unit, onDelete: () -> Unit) {
    // Any status other than PARSING or FAILED, including an unknown one, is labelled as imported
    // in the muted colour.
    val (statusText, statusColor) = when (t.status) {
        "PARSING" -> "处理中…" to BrandBlue
        "FAILED" -> "处理失败" to DangerRed
        else -> "已入库" to TextMuted
    }
    PaopaoCard {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the file name take the remaining width, so the status label
                // stays at the right edge.
                Text(t.fileName, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                Text(statusText, color = statusColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            // The secondary line checks IMPORTED separately. A status such as DONE gets the
            // imported label above but the processing text here.
            val sub = when {
                // A FAILED task with no error message falls back to a hint that it can be retried.
                t.status == "FAILED" -> t.error ?: "解析失败，可重试"
                t.status == "IMPORTED" -> "已入库 ${t.paperCount} 份试卷"
                else -> "正在处理文档…"
            }
            Text(sub, color = TextMuted, fontSize = 12.sp)
            // Retry and remove are offered only for failed tasks.
            if (t.status == "FAILED") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GhostButton("重试", onRetry, Modifier.weight(1f), true, false, true)
                    TextButton(onDelete, modifier = Modifier.weight(1f)) { Text("移除", color = DangerRed, fontWeight = FontWeight.SemiBold) }
                }
            }
        }
    }
}

/** 读取所选文档：文件名、内容与 MIME（同 [uploadAiImport] 的读法）。 */
private fun Context.readFileAsPart(uri: Uri): Triple<String, ByteArray, String> {
    // The name is the text after the last slash of the final path segment; a segment "docs/a.pdf"
    // gives "a.pdf", and a URI with no path segments gives "import.txt".
    val fileName = uri.lastPathSegment?.substringAfterLast('/') ?: "import.txt"
    // The whole file is read into memory. A null stream makes error throw an IllegalStateException
    // whose message the upload shows.
    val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("读取文件失败")
    // When the resolver reports no type, the part is sent as generic binary data.
    val mime = contentResolver.getType(uri) ?: "application/octet-stream"
    return Triple(fileName, bytes, mime)
}
