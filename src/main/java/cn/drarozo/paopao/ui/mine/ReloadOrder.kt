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
