package cn.drarozo.paopao.ui.mine

import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.data.MeRepository
import cn.drarozo.paopao.data.OrderItem

/**
 * Same as fetchOrderDetail with the last flag fixed to false.
 */
suspend fun reloadOrder(
    repository: MeRepository,
    orderId: String,
    order: MutableState<OrderItem?>,
    error: MutableState<String?>,
) = fetchOrderDetail(repository, orderId, order, error, false)

/**
 * Finds the order in the order list and, when [autoContinue] is set and it is still PENDING, asks
 * for its detail once and reads the list again for the fresh status. A failure only sets [error]
 * while no order is shown yet.
 */
suspend fun fetchOrderDetail(
    repository: MeRepository,
    orderId: String,
    order: MutableState<OrderItem?>,
    error: MutableState<String?>,
    autoContinue: Boolean,
) {
    val listResult = runCatching { repository.payOrders() }
    val found = listResult.getOrNull()?.firstOrNull { it.orderId == orderId }
    if (found == null) {
        if (order.value == null) error.value = listResult.exceptionOrNull()?.message ?: "订单不存在或已失效，请返回列表刷新"
        return
    }
    order.value = found
    if (autoContinue && found.status == "PENDING" && found.id.isNotBlank()) {
        runCatching { repository.getPayOrder(found.id) }
        runCatching { repository.payOrders() }.getOrNull()?.firstOrNull { it.orderId == orderId }
            ?.let { order.value = it }
    }
}
