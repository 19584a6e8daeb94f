/*
 * Holds one labelled trend column with two Float values, hQ and hSec.
 */
package cn.drarozo.paopao.ui.report

internal data class TrendCol(
    val label: String,
    val hQ: Float,
    val hSec: Float
)
