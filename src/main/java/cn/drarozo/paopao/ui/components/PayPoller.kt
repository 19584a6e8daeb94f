/*
 * Checks a created order's status through the repository on a fixed delay and writes the result
 * into shared Compose state for the paid flag, payment stage and tip.
 */
package cn.drarozo.paopao.ui.components

import androidx.compose.runtime.MutableState
import cn.drarozo.paopao.data.MeRepository
import cn.drarozo.paopao.data.PayOrderDto
import kotlinx.coroutines.delay

internal class PayPoller(
  private val onPaid: () -> Unit,
  private val me: MeRepository,
  private val created: PayOrderDto,
  private val paid: MutableState<Boolean>,
  private val payStage: MutableState<String?>,
  private val tip: MutableState<Tip?>,
) {
  // Polls the order up to 48 times, 2.5 s apart, until it reaches a final state
  suspend fun poll() {
    repeat(48) {
      delay(2_500)
      // A failed request becomes null and just waits for the next try.
      val status = runCatching { me.getPayOrder(created.orderId) }.getOrNull()
      if (status?.status == "PAID") {
        // Checking the flag first keeps onPaid from running again if paid was already set.
        if (!isPaid(paid)) {
          setPaid(paid, true)
          onPaid()
        }
        return
      }
      if (status?.status == "CLOSED" || status?.status == "REFUNDED") {
        setPayStage(payStage, null)
        setTip(tip, Tip(if (status?.status == "CLOSED") "订单已关闭，请重新下单" else "订单已退款", TipLevel.INFO))
        return
      }
    }
    // After 48 attempts without a final status, about 120 s, clears the stage and shows an info
    // tip.
    setPayStage(payStage, null)
    setTip(tip, Tip("支付结果暂未确认，请查询原订单后再试", TipLevel.INFO))
  }
}
