/*
 * Pairs a study module's key with its displayed title.
 */
package cn.drarozo.paopao.ui.study

internal data class StudyModule(val key: String, val title: String)
