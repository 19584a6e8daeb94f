/*
 * Turns payment result codes from a flow into shared Compose state. While a payment is awaited,
 * every code except 0 clears waiting, cancels any poll job and sets a tip.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

/** 支付回调码：0 不处理，-2 取消，其他视为未完成。 */
class OrderPaymentCollector(
    private val pollJob: MutableState<Job?>,
    private val waiting: MutableState<Boolean>,
    private val tip: MutableState<String>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Codes that arrive when no payment is pending are ignored.
        if (!waiting.value) return
        when (value) {
            -2 -> {
                waiting.value = false
                pollJob.value?.cancel()
                tip.value = "已取消支付"
            }
            // Zero keeps waiting and polling untouched.
            0 -> Unit
            else -> {
                waiting.value = false
                pollJob.value?.cancel()
                tip.value = "支付未完成，请重试"
            }
        }
    }
}
