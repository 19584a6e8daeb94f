package cn.drarozo.paopao.ui.report

/** 方格；pad=true 为占位格 */
internal data class HeatCell(val date: String, val total: Int, val correct: Int, val pad: Boolean)
