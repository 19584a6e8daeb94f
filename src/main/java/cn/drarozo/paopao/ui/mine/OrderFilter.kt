/*
 * Defines the order list filter choices, each paired with its display label.
 */
package cn.drarozo.paopao.ui.mine

internal enum class OrderFilter(val label: String) {
    ALL("全部"),
    PAID("已支付"),
    UNPAID("未支付"),
}
