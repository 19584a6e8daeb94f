/*
 * Holds a news tag's display label with its foreground and background colours.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.ui.graphics.Color

internal data class NewsTagStyle(val label: String, val fg: Color, val bg: Color)
