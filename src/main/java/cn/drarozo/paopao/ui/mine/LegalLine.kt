/*
 * Holds one legal text line, tagged with its id and kind.
 */
package cn.drarozo.paopao.ui.mine

data class LegalLine(val id: String, val kind: String, val text: String)
