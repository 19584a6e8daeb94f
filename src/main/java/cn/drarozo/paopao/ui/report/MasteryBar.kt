/*
 * Immutable holder of one bar's name, pct, avgSec and insufficient flag.
 */
package cn.drarozo.paopao.ui.report

internal data class MasteryBar(
    val name: String,
    val pct: Double,
    val avgSec: Int,
    val insufficient: Boolean,
)
