/*
 * Holds three strings as an immutable value compared by all three fields.
 */
package cn.drarozo.paopao.ui.banks

internal data class PaperTypeStyle(val code: String, val label: String, val tab: String)
