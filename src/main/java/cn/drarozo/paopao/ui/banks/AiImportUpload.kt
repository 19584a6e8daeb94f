/*
 * Uploads a chosen file to the AI repository for parsing and mirrors progress and outcome in
 * Compose state holders. The uploading flag brackets the work, loadTasks runs only after a
 * successful upload, and a failure either raises the VIP flag or sets a tip.
 */
package cn.drarozo.paopao.ui.banks

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.data.AiRepository
import cn.drarozo.paopao.data.ApiException

private fun setUploading(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setVipRequired(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setTip(s: MutableState<String?>, v: String?) { s.value = v }

/** 上传文件并创建解析任务；VIP 门控时置 vipRequired */
private suspend fun uploadAiImport(
    uploading: MutableState<Boolean>,
    tip: MutableState<String?>,
    vipRequired: MutableState<Boolean>,
    uri: Uri,
    context: Context,
    repository: AiRepository,
    bankId: String,
    loadTasks: () -> Unit,
) {
    setUploading(uploading, true)
    setTip(tip, null)
    runCatching {
        // Without a last path segment the name falls back to "import.txt".
        val fileName = uri.lastPathSegment?.substringAfterLast('/') ?: "import.txt"
        val stream = context.contentResolver.openInputStream(uri)
            ?: error("读取文件失败")
        val bytes = stream.use { it.readBytes() }
        val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
        repository.uploadParse(bankId, fileName, bytes, mime)
        loadTasks()
    }.onFailure {
        // A VIP_REQUIRED failure sets only the VIP flag, so the tip stays cleared.
        if (it is ApiException && it.businessCode == "VIP_REQUIRED") setVipRequired(vipRequired, true)
        else setTip(tip, it.message ?: "上传失败")
    }
    // runCatching absorbs the failure, so this reset runs after both outcomes.
    setUploading(uploading, false)
}
