/*
 * Serializable chapter record; fields other than id take their defaults when absent from input.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

@Serializable
data class ChapterDto(
    val id: String,
    val title: String = "",
    val name: String = "",
    val questionCount: Int = 0,
    val doneCount: Int = 0,
    val accuracy: Double = 0.0,
    val status: String? = null,
    val locked: Boolean = false
) {
    /**
     * A blank title, such as only spaces, falls back to name.
     */
    val displayName: String get() = if (title.isBlank()) name else title
}
