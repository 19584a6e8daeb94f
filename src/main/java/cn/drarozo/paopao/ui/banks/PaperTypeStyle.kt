package cn.drarozo.paopao.ui.banks

/**
 * Equality and hashing compare code, label and tab together.
 */
private data class PaperTypeStyle(val code: String, val label: String, val tab: String)
