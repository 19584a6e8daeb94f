/*
 * Shows one payment order, found by orderId in the repository's order list. A pending order can be
 * paid again through the Alipay app, the WeChat app or an external payment page, and a closed
 * order can be placed again through PaySheet. All screen state lives in remembered Compose
 * variables inside OrderDetailScreen. load fills `order`; continuePay gets fresh payment
 * parameters, opens the channel and then calls startPolling, which polls getPayOrder until the
 * order is PAID or CLOSED and then calls load again. WeChat results arrive separately through
 * WxPayBus, and OrderDetailBody only renders what it is passed.
 */
package cn.drarozo.paopao.ui.mine

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.R
import cn.drarozo.paopao.data.ApiException
import cn.drarozo.paopao.data.OrderItem
import cn.drarozo.paopao.ui.components.EmptyState
import cn.drarozo.paopao.ui.components.ErrorRetry
import cn.drarozo.paopao.ui.components.LoadingBox
import cn.drarozo.paopao.ui.components.PaopaoCard
import cn.drarozo.paopao.ui.components.PaopaoTopBar
import cn.drarozo.paopao.ui.components.PaySheet
import cn.drarozo.paopao.ui.components.PrimaryButton
import cn.drarozo.paopao.ui.components.findActivity
import cn.drarozo.paopao.ui.components.invokeAlipayPay
import cn.drarozo.paopao.ui.components.invokeWechatPay
import cn.drarozo.paopao.ui.layout.ContentWidth
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary
import cn.drarozo.paopao.wxapi.WxPayBus
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 支付订单详情：从订单列表中按 orderId 定位订单。
 * - PENDING：可继续支付的渠道展示继续支付入口，调起支付后静默轮询订单终态；
 * - CLOSED：不展示支付入口，VIP 订单或有科目的订单可重新下单。
 */
/** 支持继续调起支付的渠道 */
private val CONTINUABLE_CHANNELS = setOf("ALIPAY_APP", "WECHAT_APP", "WECHAT_NATIVE", "ALIPAY_PAGE")

@Composable
fun OrderDetailScreen(
  orderId: String,
  onBack: () -> Unit,
) {
  // remember keeps the same repository reference across recompositions, so every load and payment
  // call goes to one instance.
  val repo = remember { PaopaoApp.instance.me }
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  var loading by remember { mutableStateOf(true) }
  var error by remember { mutableStateOf<String?>(null) }
  var order by remember { mutableStateOf<OrderItem?>(null) }
  // The retry button increments this key, which restarts the loading LaunchedEffect below.
  var reloadKey by remember { mutableIntStateOf(0) }
  // continuing and polling together block continuePay from running twice and disable the continue
  // button.
  var continuing by remember { mutableStateOf(false) } // 继续支付调起中
  var polling by remember { mutableStateOf(false) } // 已调起支付，正静默轮询订单终态
  var tip by remember { mutableStateOf<String?>(null) }
  var showPay by remember { mutableStateOf(false) }
  /** 支付结果轮询 Job；再次开始轮询时取消上一个 */
  val pollJob = remember { mutableStateOf<Job?>(null) }

  /** 加载并（PENDING 时）主动刷新一次订单状态。[autoContinue] 仅全页加载后为 true。 */
  suspend fun load(autoContinue: Boolean) {
    // 先读列表定位订单，再调一次单订单详情刷新状态
    val listResult = runCatching { repo.payOrders() }
    // The list is matched on the order number `orderId`, while the detail, continue and poll calls
    // use `id`.
    val found = listResult.getOrNull()?.firstOrNull { it.orderId == orderId }
    if (found == null) {
      // An error is set only when nothing is shown yet, so a failed refresh after a good load
      // keeps the current order visible. The exception message is used if there is one; otherwise
      // an absent order gets the fallback text.
      if (order == null) error = listResult.exceptionOrNull()?.message ?: "订单不存在或已失效，请返回列表刷新"
      return
    }
    // The list value is shown first, so the page has content even if the refresh below fails.
    order = found
    // PENDING → 调详情接口刷新状态
    if (autoContinue && found.status == "PENDING" && found.id.isNotBlank()) {
      // The detail result is discarded and failures are ignored. The list is then read again, and
      // `order` changes only if that second read finds the order.
      runCatching { repo.getPayOrder(found.id) }
      // 重新拉一次列表取最新状态
      runCatching { repo.payOrders() }.getOrNull()?.firstOrNull { it.orderId == orderId }
        ?.let { order = it }
    }
  }

  /** 拉起支付后每 2.5s 静默轮询一次订单状态，直到 PAID/CLOSED 终态 */
  fun startPolling(orderIdNum: String) {
    // Cancelling the previous job keeps at most one poll loop running, because continuePay and the
    // WeChat result handler can both start one.
    pollJob.value?.cancel()
    pollJob.value = scope.launch {
      while (true) {
        // The delay comes first, so the first status check happens 2.5 seconds after payment is
        // launched.
        delay(2500)
        // A failed or null poll skips to the next round, and statuses other than PAID and CLOSED
        // keep looping. The loop ends only on those two statuses, on cancel, or when the
        // composition's scope is disposed.
        val latest = runCatching { repo.getPayOrder(orderIdNum) }.getOrNull() ?: continue
        when (latest.status) {
          "PAID" -> {
            polling = false; tip = null
            // The order is reloaded from the list so the body switches to its final status.
            // autoContinue is false so no extra detail refresh is made.
            load(autoContinue = false)
            return@launch
          }
          "CLOSED" -> {
            polling = false; tip = "订单已超时关闭，请重新下单"
            load(autoContinue = false)
            return@launch
          }
        }
      }
    }
  }

  // Runs on first composition and again whenever orderId or reloadKey changes. This is the only
  // place load is called with autoContinue true.
  LaunchedEffect(orderId, reloadKey) {
    loading = true; error = null
    load(autoContinue = true)
    loading = false
  }

  // 微信支付结果经 WxPayBus 通知
  LaunchedEffect(Unit) {
    // Collects for as long as the screen is in composition. WeChat's errCode 0 means success and
    // -2 means the user cancelled. Any other code, like -2, stops polling and leaves only a tip.
    WxPayBus.results.collect { code ->
      when (code) {
        // Code 0 starts the poll loop again: the one continuePay started may already have ended
        // on PAID before this result arrived, leaving the tip with no loop to clear it.
        0 -> { polling = true; tip = "微信支付完成，确认订单状态…"; order?.id?.let { startPolling(it) } }
        -2 -> { pollJob.value?.cancel(); polling = false; tip = "已取消微信支付" }
        else -> { pollJob.value?.cancel(); polling = false; tip = "微信支付未完成，订单稍后自动关闭" }
      }
    }
  }

  /** 继续支付：调继续支付接口取最新支付参数，按渠道调起支付 */
  fun continuePay() {
    // Nothing happens without a loaded order, with a blank id, or while a payment launch or poll
    // is already active.
    val cur = order ?: return
    if (cur.id.isBlank() || continuing || polling) return
    scope.launch {
      continuing = true; tip = null
      try {
        // An ApiException thrown here goes to the first catch, and any other exception to the
        // generic one.
        val latest = repo.continuePayOrder(cur.id)
        // Only PAID stops early. Every other status goes on to launch the channel with the freshly
        // returned parameters.
        when (latest.status) {
          "PAID" -> { continuing = false; tip = "该订单已支付完成"; load(autoContinue = false); return@launch }
        }
        // The Alipay app, WeChat app and unsupported branches all leave through return@launch, so
        // the trailing let that reads `done` runs only for the two page channels.
        val opened = when (cur.channel) {
          "ALIPAY_APP" -> {
            val orderStr = latest.orderStr
            if (orderStr.isNullOrBlank()) {
              continuing = false; tip = "下单失败，请重试"; return@launch
            }
            val act = context.findActivity()
            // Without a host Activity there is no SDK call; the null result then picks the
            // install-Alipay message below.
            val result = if (act != null) invokeAlipayPay(act, orderStr) else null
            continuing = false
            // Success and the still-confirming codes both start polling, so the server status, not
            // the client result, decides the outcome.
            when (result?.get("resultStatus")) {
              "9000" -> { polling = true; startPolling(cur.id) }
              "6001" -> tip = "已取消支付"
              "6004", "8000" -> { polling = true; startPolling(cur.id) } // 结果确认中，静默轮询
              else -> {
                val memo = result?.get("memo")
                // A null result is checked first; otherwise the SDK memo is shown if present. For
                // example, a memo "x" gives "支付未完成：x".
                tip = when {
                  result == null -> "无法调起支付宝，请确认已安装支付宝后重试"
                  !memo.isNullOrBlank() -> "支付未完成：$memo"
                  else -> "支付未完成，请重试"
                }
              }
            }
            return@launch
          }
          "WECHAT_APP" -> {
            val wxApp = latest.wxApp
            continuing = false
            // A non-blank prepayId is required. `ok` only means WeChat was opened; the payment
            // result arrives later through WxPayBus.
            if (wxApp != null && wxApp.prepayId.isNotBlank()) {
              val ok = invokeWechatPay(context, wxApp)
              if (ok) {
                polling = true
                startPolling(cur.id)
              } else {
                tip = "无法调起微信，请确认已安装微信后重试"
              }
            } else {
              tip = "下单失败，请重试"
            }
            return@launch
          }
          "WECHAT_NATIVE", "ALIPAY_PAGE" -> {
            // 优先打开 codeUrl，否则打开 payUrl
            val url = latest.codeUrl?.takeIf { it.isNotBlank() } ?: latest.payUrl?.takeIf { it.isNotBlank() }
            // A missing URL or a failed openExternal both give false, which leads to the
            // cannot-open tip.
            url?.let { openExternal(context, it) } ?: false
          }
          else -> { continuing = false; tip = "该订单不支持继续支付"; return@launch }
        }.let { done ->
          continuing = false
          // An external page cannot report back, so polling starts as soon as the page opens.
          if (done) {
            polling = true
            startPolling(cur.id)
          } else {
            tip = "无法打开支付页面，请稍后重试"
          }
        }
      } catch (e: ApiException) {
        // The server message is preferred. An ORDER_CLOSED code also reloads the order so the body
        // switches to the closed card.
        continuing = false
        tip = e.message ?: "支付失败，请重试"
        // 订单已关闭：刷新订单反映最新状态
        if (e.businessCode == "ORDER_CLOSED") load(autoContinue = false)
      } catch (_: Exception) {
        continuing = false
        tip = "支付失败，请重试"
      }
    }
  }

  Scaffold(
    topBar = { PaopaoTopBar("订单详情", onBack) },
    containerColor = PageBg,
  ) { pad ->
    ContentWidth(Modifier.fillMaxSize().padding(pad)) {
    // Branch order matters: loading wins over error, and error wins over a missing order.
    when {
      loading -> LoadingBox(modifier = Modifier.fillMaxSize())
      // Retry clears the error and bumps reloadKey, which restarts the loading effect.
      error != null -> ErrorRetry(error ?: "", modifier = Modifier.fillMaxSize()) { error = null; reloadKey++ }
      order == null -> EmptyState(
        "订单不存在", "请返回订单列表刷新后重试",
        R.drawable.empty_not_found, modifier = Modifier.fillMaxSize(),
      )
      else -> OrderDetailBody(
        order!!,
        continuing,
        polling,
        tip,
        onContinue = { continuePay() },
        onRepayClosed = { showPay = true },
      )
    }
    }
  }

  // 重新下单复用支付 Sheet，完成后刷新本页
  order?.let { o ->
    if (showPay) {
      // Only VIP orders pass "VIP_SVIP"; subject orders pass an empty product type. A completed
      // payment closes the sheet and reloads this page.
      PaySheet(
        subjectId = o.subjectId,
        subjectName = o.subjectName ?: "",
        productType = if (o.productType == "VIP_SVIP") "VIP_SVIP" else "",
        onClose = { showPay = false },
        onPaid = { showPay = false; scope.launch { load(autoContinue = false) } },
      )
    }
  }
}

/**
 * Draws the order summary, the info rows and one action card chosen from status and channel. For
 * example, a PENDING WECHAT_APP order with an id shows the continue card. A PENDING MINIAPP order
 * is not continuable, so it gets the mini-program note instead. A CLOSED order shows the closed
 * card, with the reorder button only when canRepay is true. The tip is always drawn last.
 */
@Composable
private fun OrderDetailBody(
  item: OrderItem,
  continuing: Boolean,
  polling: Boolean,
  tip: String?,
  onContinue: () -> Unit,
  onRepayClosed: () -> Unit,
) {
  val (statusText, statusColor) = orderStatusUi(item.status)
  // 订单标题：VIP 订单显示套餐名（缺省"SVIP 月卡"），科目订单显示科目名
  val title = if (item.productType == "VIP_SVIP") item.planName?.takeIf { it.isNotBlank() } ?: "SVIP 月卡" else item.subjectName ?: "科目开通"
  // All three conditions must hold. A PENDING order with a blank id or a channel outside the set
  // shows no continue card.
  val canContinue = item.status == "PENDING" && item.id.isNotBlank() && item.channel in CONTINUABLE_CHANNELS
  // CLOSED 时：VIP 订单或有科目的订单可重新下单
  val canRepay = item.status == "CLOSED" && (item.productType == "VIP_SVIP" || item.subjectId.isNotBlank())
  Column(
    modifier = Modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState())
      .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    PaopaoCard {
      Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(
            text = title,
            color = TextPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
          )
          Text(
            text = statusText,
            color = statusColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier
              .background(statusColor.copy(alpha = 0.12f), RoundedCornerShape(4.dp))
              .padding(horizontal = 6.dp, vertical = 2.dp),
          )
        }
        // The amount is kept in cents and formatted by orderAmountText.
        Text(
          text = orderAmountText(item.amountCents),
          color = BrandBlue,
          fontSize = 28.sp,
          fontWeight = FontWeight.Bold,
        )
      }
    }
    PaopaoCard {
      Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        OrderInfoRow("订单号", item.orderId)
        OrderInfoRow("支付方式", orderChannelText(item.channel))
        // 套餐名为空时不展示
        item.planName?.takeIf { it.isNotBlank() }?.let { OrderInfoRow("套餐", it) }
        // A missing time shows a dash; a pending order, for instance, usually has no paidAt.
        OrderInfoRow("创建时间", orderTimeText(item.createdAt) ?: "—")
        OrderInfoRow("支付时间", orderTimeText(item.paidAt) ?: "—")
      }
    }
    // PENDING 且可继续支付：展示继续支付入口
    if (canContinue) {
      PaopaoCard {
        Column(
          modifier = Modifier.padding(16.dp),
          verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
          // The polling text wins over the channel wording. The page channel gets its own cashier
          // text, and the other channels name themselves through orderChannelText.
          Text(
            text = if (polling) {
              "已完成调起，支付结果将自动确认"
            } else if (item.channel == "ALIPAY_PAGE") {
              "订单尚未支付，可继续前往支付宝收银台完成支付"
            } else {
              "订单尚未支付，可继续使用${orderChannelText(item.channel)}完成支付"
            },
            color = TextMuted,
            fontSize = 12.sp,
            lineHeight = 18.sp,
          )
          // The button stays disabled while launching or polling, but shows its spinner only while
          // launching.
          PrimaryButton(
            if (polling) "等待支付结果…" else "继续支付",
            onContinue,
            Modifier.fillMaxWidth(),
            enabled = !continuing && !polling,
            loading = continuing,
          )
        }
      }
    }
    // CLOSED：不展示支付入口；可重新下单时给出入口
    if (item.status == "CLOSED") {
      PaopaoCard {
        Column(
          modifier = Modifier.padding(16.dp),
          verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
          Text(
            text = if (canRepay) "订单未在有效期内完成支付，已关闭；可重新下单开通。"
            else "订单未在有效期内完成支付，已关闭。",
            color = TextMuted,
            fontSize = 12.sp,
            lineHeight = 18.sp,
          )
          if (canRepay) {
            PrimaryButton("重新下单", onRepayClosed, Modifier.fillMaxWidth())
          }
        }
      }
    }
    // 小程序渠道的待支付订单：只给说明文案
    if (item.status == "PENDING" && !canContinue && item.channel == "MINIAPP") {
      // Shown only for pending MINIAPP orders. Other non-continuable pending channels get no
      // action card.
      PaopaoCard {
        Text(
          text = "该订单通过小程序下单，请在小程序中完成支付",
          modifier = Modifier.padding(16.dp),
          color = TextMuted,
          fontSize = 12.sp,
          lineHeight = 18.sp,
        )
      }
    }
    // A tip shows under every status, so closed or paid messages stay visible after a reload.
    tip?.let { DetailTip(it) }
  }
}

/**
 * The label column is fixed at 64dp, and the value takes the rest of the width and wraps below a
 * long label.
 */
@Composable
private fun OrderInfoRow(
  label: String,
  value: String,
) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(16.dp),
    verticalAlignment = Alignment.Top,
  ) {
    Text(
      text = label,
      color = TextMuted,
      fontSize = 13.sp,
      modifier = Modifier.width(64.dp),
    )
    Text(
      text = value,
      color = TextPrimary,
      fontSize = 13.sp,
      fontWeight = FontWeight.Medium,
      modifier = Modifier.weight(1f),
    )
  }
}

@Composable
private fun DetailTip(text: String) {
  // A rounded light-red box with centered red text, used for every tip message.
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(10.dp))
      .background(Color(0xFFFEF2F2))
      .padding(horizontal = 12.dp, vertical = 10.dp),
    contentAlignment = Alignment.Center,
  ) {
    Text(text = text, color = Color(0xFFD14343), fontSize = 12.sp, textAlign = TextAlign.Center)
  }
}

/** 用外部应用打开支付链接，失败返回 false */
private fun openExternal(
  context: Context,
  url: String,
): Boolean = try {
  // FLAG_ACTIVITY_NEW_TASK is needed because the passed Context need not be an Activity, and
  // starting an activity from a non-Activity context without it throws.
  val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  context.startActivity(intent)
  true
} catch (_: Throwable) {
  // Any throwable, such as having no app able to handle the URL, is reported as false instead of
  // escaping to continuePay.
  false
}
