/*
 * Turns payment result codes from a flow into shared Compose state; on cancel or failure it also
 * stops the order's polling job.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.data.PayOrderDto
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class PayStageCollector(
  private val pollJob: MutableState<Job?>,
  private val paid: MutableState<Boolean>,
  private val payStage: MutableState<String?>,
  private val order: MutableState<PayOrderDto?>,
  private val tip: MutableState<Tip?>,
) : FlowCollector<Int> {
  // Result codes: 0 = awaiting confirmation, -2 = cancelled, anything else = failed
  override suspend fun emit(value: Int) {
    // Once paid, later codes are ignored, so a late failure cannot clear a completed order.
    if (isPaid(paid)) return
    when (value) {
      0 -> setPayStage(payStage, "confirming")
      -2 -> {
        setPayStage(payStage, null)
        setOrder(order, null)
        // Cancelling the poll keeps it from later overwriting this tip or stage.
        pollJob.value?.cancel()
        setTip(tip, Tip("已取消支付", TipLevel.INFO))
      }
      else -> {
        setPayStage(payStage, null)
        setOrder(order, null)
        pollJob.value?.cancel()
        setTip(tip, Tip("支付未完成，请重试", TipLevel.ERROR))
      }
    }
  }
}
