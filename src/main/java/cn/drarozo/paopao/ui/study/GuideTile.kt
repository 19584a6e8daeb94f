/*
 * Holds what one guide tile displays, plus the optional bank or subject data behind it.
 */
package cn.drarozo.paopao.ui.study

import androidx.compose.ui.graphics.Color

import cn.drarozo.paopao.data.BankDto
import cn.drarozo.paopao.data.SubjectDto

/**
 * By default a tile is enabled, not current and not diy.
 */
internal data class GuideTile(
    val key: String,
    val name: String,
    val cover: String,
    val info: String,
    val tone: Color,
    val current: Boolean = false,
    val diy: Boolean = false,
    val enabled: Boolean = true,
    val bank: BankDto? = null,
    val subject: SubjectDto? = null,
)
