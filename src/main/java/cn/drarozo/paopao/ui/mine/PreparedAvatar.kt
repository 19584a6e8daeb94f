/*
 * Turns a picked image into avatar upload bytes: compressAvatar measures, downsamples, rescales
 * and JPEG-encodes it, returning them with a fixed name and MIME type.
 */
package cn.drarozo.paopao.ui.mine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

internal data class PreparedAvatar(val bytes: ByteArray, val name: String, val mime: String)

/** 头像最长边（像素）。 */
private const val AVATAR_MAX_SIDE = 512

/**
 * Decodes the picked image, scales its longer side down to [AVATAR_MAX_SIDE] and compresses it to
 * JPEG. Blocking: call it off the main thread.
 */
internal fun compressAvatar(context: Context, uri: Uri): PreparedAvatar {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    // Picks the largest power-of-two sample that keeps the longer side at least 512: 3000 px gives
    // sample 4, decoding at 750.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= AVATAR_MAX_SIDE) sample *= 2
    // Reopened because the bounds pass consumed the first stream.
    val decoded = resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: error("无法读取图片")
    // Fits the longer side to exactly 512, e.g. 750 becomes 512; smaller images keep their size.
    val scale = AVATAR_MAX_SIDE.toFloat() / maxOf(decoded.width, decoded.height)
    val bitmap = if (scale < 1f) {
        Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt(), (decoded.height * scale).toInt(), true)
    } else {
        decoded
    }
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
    return PreparedAvatar(out.toByteArray(), "avatar.jpg", "image/jpeg")
}
