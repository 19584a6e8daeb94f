package cn.drarozo.paopao.ui.practice

import androidx.compose.ui.graphics.Color
import cn.drarozo.paopao.ui.theme.PageBg

/**
 * 练习页的背景配色：页面、卡片、面板。
 */
internal data class PracticeSkin(
    val pageBg: Color = PageBg,
    val cardBg: Color = Color.White,
    val panelBg: Color = Color(0xFFF7F9FC),
)
