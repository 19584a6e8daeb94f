/*
 * Holds one weak item; its key is what logWeakActionClick sends.
 */
package cn.drarozo.paopao.ui.report

internal data class WeakItem(val key: String, val name: String, val line: String)
