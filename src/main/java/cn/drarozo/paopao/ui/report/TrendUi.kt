/*
 * Groups a list of TrendCol columns with one hint string.
 */
package cn.drarozo.paopao.ui.report

internal data class TrendUi(
    val cols: List<TrendCol>,
    val hint: String
)
