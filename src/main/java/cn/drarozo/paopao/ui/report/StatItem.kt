package cn.drarozo.paopao.ui.report

import androidx.compose.ui.graphics.Color

import cn.drarozo.paopao.ui.theme.TextPrimary

/**
 * hint may be null. valueColor falls back to TextPrimary when not given.
 */
internal data class StatItem(val title: String, val value: String, val hint: String?, val valueColor: Color = TextPrimary)
