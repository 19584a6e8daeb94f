/*
 * Maps a book id to a stable cover color from a fixed five-color palette.
 */
package cn.drarozo.paopao.ui.theme

import androidx.compose.ui.graphics.Color

// 封面色板。
private val CoverPalette = listOf(
    Color(0xFF1E3A6E),
    Color(0xFF2AA8B8),
    Color(0xFF7B6CCF),
    Color(0xFF3D6BDB),
    Color(0xFF2A9B8F),
)

/**
 * 题单封面色：按题单 id 的字符串哈希取色板，同 id 永远同色。
 */
fun bookCoverColor(id: String): Color {
    var hash = 0
    for (c in id) hash = hash * 31 + c.code
    // Masking the sign bit keeps an overflowed hash non-negative. For example, "ab" hashes to
    // 97*31+98=3105, and 3105 % 5 = 0 picks the first color.
    return CoverPalette[(hash and 0x7FFFFFFF) % CoverPalette.size]
}
