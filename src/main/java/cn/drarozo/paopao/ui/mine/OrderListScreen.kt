/*
 * Shows the current session's payment orders as a loading, error, empty or list state, with filter
 * chips that narrow the list by status. OrderListScreen fetches orders from the app repository
 * whenever the session token changes and keeps loading, error, orders and the chosen filter in
 * remembered Compose state. It derives the filtered list again on every recomposition. OrderCard
 * draws one order from helper functions for status, time, amount and channel, and tapping a card
 * passes that order's id to onOpenDetail.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.R
import cn.drarozo.paopao.data.OrderItem
import cn.drarozo.paopao.ui.SessionViewModel
import cn.drarozo.paopao.ui.components.EmptyState
import cn.drarozo.paopao.ui.components.ErrorRetry
import cn.drarozo.paopao.ui.components.LoadingBox
import cn.drarozo.paopao.ui.components.PaopaoCard
import cn.drarozo.paopao.ui.components.PaopaoTopBar
import cn.drarozo.paopao.ui.layout.ContentWidth
import cn.drarozo.paopao.ui.layout.LocalAppMetrics
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary

/** 我的订单 */
@Composable
fun OrderListScreen(
    onBack: () -> Unit,
    onOpenDetail: (String) -> Unit = {},
    sessionVm: SessionViewModel = viewModel(),
) {
    val token by sessionVm.token.collectAsStateWithLifecycle()
    // remember has no key, so the repository is looked up once and then reused for as long as this
    // screen stays in composition.
    val repository = remember { PaopaoApp.instance.me }
    val metrics = LocalAppMetrics.current
    val scope = rememberCoroutineScope()

    // Starts as true so the first frame shows the spinner before the first fetch finishes.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var orders by remember { mutableStateOf<List<OrderItem>>(emptyList()) }
    var filter by remember { mutableStateOf(OrderFilter.ALL) }

    // Runs payOrders in a coroutine tied to this composition. It replaces orders on success or
    // stores the exception message, or a fallback text, on failure. It never sets loading to true
    // and never clears error itself, so the retry handler resets both before calling it.
    fun load() {
        scope.launch {
            runCatching { repository.payOrders() }
                .onSuccess { orders = it }
                .onFailure { error = it.message ?: "加载失败" }
            // This runs after either outcome, so the spinner ends whether the fetch succeeded or
            // failed.
            loading = false
        }
    }

    // Keyed on token, so it fetches on first composition and again each time the token value
    // changes.
    LaunchedEffect(token) { load() }

    Scaffold(
        topBar = { PaopaoTopBar("我的订单", onBack) },
        containerColor = PageBg,
    ) { pad ->
        ContentWidth(Modifier.fillMaxSize().padding(pad)) {
            // With orders whose statuses are PAID, PENDING and CLOSED, PAID yields one card and
            // UNPAID yields two. An order with any other status appears only under ALL.
            val filtered = when (filter) {
                OrderFilter.ALL -> orders
                OrderFilter.PAID -> orders.filter { it.status == "PAID" }
                OrderFilter.UNPAID -> orders.filter { it.status == "PENDING" || it.status == "CLOSED" }
            }
            when {
                // The branches are checked in order: loading wins over error, and error wins over
                // an empty list.
                loading -> LoadingBox(Modifier.fillMaxSize())
                // error is a delegated var and cannot be smart-cast, hence the fallback. Retry
                // first shows the spinner and clears the old error, then fetches again.
                error != null -> ErrorRetry(error ?: "", Modifier.fillMaxSize()) {
                    loading = true; error = null; load()
                }
                // This tests the unfiltered list, so the chips are hidden only when there are no
                // orders at all. A filter that matches nothing instead keeps the chips and shows
                // the message below.
                orders.isEmpty() -> EmptyState(
                    title = "暂无订单",
                    subtitle = "开通科目或会员后这里会显示订单记录",
                    imageRes = R.drawable.empty_no_content,
                    modifier = Modifier.fillMaxSize(),
                )
                else -> Column(Modifier.fillMaxSize()) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(
                                start = metrics.pagePadding,
                                top = metrics.pagePadding,
                                end = metrics.pagePadding,
                                bottom = 12.dp,
                            ),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // One chip per OrderFilter entry, in declaration order. Tapping a chip
                        // sets filter, which recomposes the screen and recomputes filtered.
                        for (f in OrderFilter.entries) {
                            FilterChip(
                                selected = filter == f,
                                onClick = { filter = f },
                                label = { Text(f.label) },
                                colors = FilterChipDefaults.filterChipColors(
                                    containerColor = Color.White,
                                    labelColor = TextMuted,
                                    selectedContainerColor = BrandBlue,
                                    selectedLabelColor = Color.White,
                                ),
                            )
                        }
                    }
                    // The message takes the active filter's label, so each filter gets its own
                    // empty text.
                    if (filtered.isEmpty()) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(
                                "暂无${filter.label}订单",
                                color = TextMuted,
                                fontSize = 13.sp,
                            )
                        }
                    } else {
                        // There is no top content padding because the chip row above already ends
                        // with 12dp of bottom spacing.
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(
                                start = metrics.pagePadding,
                                end = metrics.pagePadding,
                                bottom = metrics.pagePadding,
                            ),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Keying by orderId keeps each item's identity stable when the filter
                            // changes. Ids must be unique within the list.
                            items(filtered, key = { it.orderId }) { order ->
                                OrderCard(order, onClick = { onOpenDetail(order.orderId) })
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun OrderCard(order: OrderItem, onClick: () -> Unit) {
    // Any product type other than VIP_SVIP is treated as a subject purchase, falling back to a
    // generic title when the subject name is null. VIP_SVIP covers both member plans, so the
    // order's plan name is shown when present.
    val title = when (order.productType) {
        "VIP_SVIP" -> order.planName?.takeIf { it.isNotBlank() } ?: "SVIP 月卡"
        else -> order.subjectName ?: "科目开通"
    }
    // orderStatusUi returns a pair that is split into the badge text and its colour.
    val (label, color) = orderStatusUi(order.status)
    // Uses paidAt, falling back to createdAt. It keeps at most the first ten characters of the
    // formatted text, and shows an em dash when the helper returns null.
    val time = orderTimeText(order.paidAt ?: order.createdAt)?.take(10) ?: "—"
    PaopaoCard(onClick = onClick) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text column take all the width left in the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(title, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // The badge uses the status colour at 12% alpha for its rounded background and
                    // at full strength for its text.
                    Text(
                        label,
                        modifier = Modifier
                            .background(color.copy(alpha = 0.12f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = color,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                // The amount is passed in cents and formatted by the helper.
                Text(orderAmountText(order.amountCents), color = BrandBlue, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(
                    "${orderChannelText(order.channel)} · $time",
                    color = TextMuted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
