package cn.drarozo.paopao.ui.mine

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.PaopaoApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CancellationException

/**
 * Sets the uploading and error states for one avatar pick. Any failure, including the snackbar
 * call, is stored as the error message, and uploading is cleared either way; a cancellation is
 * rethrown instead.
 */
internal suspend fun uploadPickedAvatar(
    uploading: MutableState<Boolean>, error: MutableState<String?>,
    snack: SnackbarHostState, context: Context, uri: Uri,
    avatarEpoch: MutableIntState
) {
    uploading.value = true; error.value = null
    runCatching {
        // Compression runs on the IO dispatcher.
        val avatar = withContext(Dispatchers.IO) { compressAvatar(context, uri) }
        PaopaoApp.instance.auth.uploadAvatar(avatar.bytes, avatar.name, avatar.mime)
        // Bumped only after a successful upload.
        avatarEpoch.intValue++
        snack.showSnackbar("头像已更新")
    }.onFailure { if (it is CancellationException) throw it; error.value = it.message ?: "上传失败" }
    uploading.value = false
}
