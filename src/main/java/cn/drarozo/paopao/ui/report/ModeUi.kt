/*
 * Immutable holder of a mode's title, acc and sub strings plus a Color.
 */
package cn.drarozo.paopao.ui.report

import androidx.compose.ui.graphics.Color

internal data class ModeUi(val title: String, val acc: String, val sub: String, val color: Color)
