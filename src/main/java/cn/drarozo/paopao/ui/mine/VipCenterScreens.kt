/*
 * Renders the membership center: a status card for the current tier, a two-plan picker that opens
 * the payment sheet, a perk comparison table and the service notices. The screen reads the session
 * token and the membership store's status flow, and reloads the store whenever the token changes
 * or a payment succeeds. Every label, price and date is derived from that status, with fallbacks
 * when it is null. The chosen plan id is copied into the payment sheet only when the pay button is
 * pressed.
 */
package cn.drarozo.paopao.ui.mine

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.ui.SessionViewModel
import cn.drarozo.paopao.ui.components.PaopaoCard
import cn.drarozo.paopao.ui.components.PaopaoTopBar
import cn.drarozo.paopao.ui.components.PaySheet
import cn.drarozo.paopao.ui.components.PrimaryButton
import cn.drarozo.paopao.ui.layout.ContentWidth
import cn.drarozo.paopao.ui.layout.LocalAppMetrics
import cn.drarozo.paopao.ui.theme.BrandBlue
import cn.drarozo.paopao.ui.theme.BrandBlueDark
import cn.drarozo.paopao.ui.theme.PageBg
import cn.drarozo.paopao.ui.theme.TextMuted
import cn.drarozo.paopao.ui.theme.TextPrimary
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch

// VIP 会员中心
private val GOLD_TEXT = Color(0xFF9E7529)   // SVIP 金色
private val GOLD_TAG = Color(0xFF9E7529)
private val VIP_GREEN = Color(0xFF22AD6A)

/**
 * Each inner list must hold at least four entries, read by index as perk name, free, VIP and SVIP;
 * a shorter row would throw when the table is drawn.
 */
private val PERKS = listOf( // 权益, 免费, VIP, SVIP
    listOf("题目优化与解析增强", "✕", "✓", "✓"),
    listOf("自建题库", "1 个", "3 个", "10 个"),
    listOf("打卡补签卡", "✕", "每月 1 张", "每月 3 张"),
    listOf("平台科自制试卷", "✕", "✓", "✓"),
)
/**
 * Rendered one Text per entry in list order, so the numbering lives inside the strings themselves.
 */
internal val NOTICES = listOf( // 服务须知
    "1. 会员服务为虚拟商品，支付成功后立即生效，服务期 30 天（续费在现有到期时间上顺延）。",
    "2. 本服务不开启自动续费，到期后需手动续费；未使用权益不折现、不退款。",
    "3. 如遇支付成功但未开通，请保留支付凭证并联系客服处理。",
    "4. 未成年人请在监护人指导下消费。",
)

/**
 * Several parameters default to no-ops, so a caller may omit order and legal navigation and the
 * matching taps do nothing. The session ViewModel defaults to the one scoped to the current
 * ViewModel store owner.
 */
@Composable
fun VipCenterScreen(
    onBack: () -> Unit,
    onOpenCheckin: () -> Unit,
    onOpenOrders: () -> Unit = {},
    onOpenLegal: (String) -> Unit = {},
    sessionVm: SessionViewModel = viewModel(),
) {
    // The State object is kept rather than delegated, so the payment callback reads the token
    // current at the moment payment completes.
    val tokenState = sessionVm.token.collectAsStateWithLifecycle()
    // The store is looked up once and remembered, so recomposition does not repeat the lookup.
    val store = remember { PaopaoApp.instance.vip }
    val status by store.status.collectAsStateWithLifecycle()
    val m = LocalAppMetrics.current
    val scope = rememberCoroutineScope()

    var showPay by remember { mutableStateOf(false) }
    // Holds the plan handed to the payment sheet. It is only written from the pay button, so
    // changing the selection later does not alter an already captured order.
    var payPlan by remember { mutableStateOf("SVIP_MONTH") }   // 支付弹窗使用的套餐
    var selectedPlan by remember { mutableStateOf("SVIP_MONTH") }   // 双套餐选择：默认引导 SVIP（可选 VIP / SVIP）

    // Keyed on the token, so the status load reruns, and the previous run is cancelled, each time
    // the user logs in, logs out or switches account.
    LaunchedEffect(tokenState.value) { store.load(tokenState.value) }

    // A null status, while loading or without a session, is treated as "NONE", which selects the
    // non-member label, the default call-to-action and the blue card.
    val level = status?.level ?: "NONE"
    val levelLabel = when (level) {
        "SVIP" -> "SVIP 会员"
        "VIP" -> "VIP 会员"
        else -> "尚未开通会员"
    }
    val levelShort = when (level) { "SVIP" -> "SVIP"; "VIP" -> "VIP"; else -> "普通用户" }
    // Prices arrive in fen and are integer-divided into whole yuan, so 800 gives 8 and 1850 would
    // show 18, dropping the fraction. The literals are used only while status is null.
    val priceVip = (status?.vipPriceFen ?: 800) / 100
    val priceSvip = (status?.svipPriceFen ?: 1800) / 100
    val ctaLabel = when (level) { "SVIP" -> "续费 SVIP"; "VIP" -> "升级 SVIP"; else -> "开通 SVIP" }
    // take(10) keeps the leading yyyy-MM-dd part of an ISO timestamp for display, and passes
    // shorter strings through unchanged.
    val startAt = status?.startAt?.take(10)
    val expireAt = status?.endAt?.take(10)
    val svipEnd = status?.svipEndAt?.take(10)
    val vipEnd = status?.vipEndAt?.take(10)

    Scaffold(topBar = { PaopaoTopBar("会员中心", onBack) }, containerColor = PageBg) { pad ->
        ContentWidth(Modifier.fillMaxSize().padding(pad)) {
        // Padding comes after verticalScroll, so it pads the scrolled content rather than the
        // viewport.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(m.pagePadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 会员卡片（SVIP 金色渐变 / VIP 与未开通蓝色渐变）
            PaopaoCard {
                // Only the exact level "SVIP" gets the dark-to-gold gradient. Every other value,
                // including unknown ones, uses the brand blue gradient.
                val grad = if (level == "SVIP") {
                    Brush.horizontalGradient(listOf(Color(0xFF2B2B3A), GOLD_TEXT))
                } else {
                    Brush.horizontalGradient(listOf(BrandBlue, BrandBlueDark))
                }
                // Background is painted with the rounded shape before padding, so the gradient
                // fills the whole card and the 20.dp inset applies only to the content.
                Box(Modifier.fillMaxWidth().background(grad, RoundedCornerShape(16.dp)).padding(20.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A 999.dp corner radius is larger than the badge height, so clip,
                            // background and border together form a full pill.
                            Text(
                                levelShort,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(Color.White.copy(alpha = 0.18f))
                                    .border(1.dp, Color.White.copy(alpha = 0.35f), RoundedCornerShape(999.dp))
                                    .padding(horizontal = 10.dp, vertical = 2.dp),
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(levelLabel, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        }
                        // Any level other than "NONE" shows the expiry line when endAt exists. A
                        // null status, or a missing end date, falls through to the first-purchase
                        // promotion text.
                        if (level != "NONE" && expireAt != null) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("会员到期时间 $expireAt", color = Color.White.copy(alpha = 0.88f), fontSize = 13.sp)
                                // The raw endAt is passed, because daysLeft does its own trimming
                                // and parsing. A null result hides the remaining-days pill but
                                // keeps the expiry text.
                                val left = daysLeft(status?.endAt)
                                if (left != null) {
                                    Spacer(Modifier.width(8.dp))
                                    Text(
                                        "剩余 $left 天",
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(999.dp))
                                            .background(Color.White.copy(alpha = 0.16f))
                                            .padding(horizontal = 8.dp, vertical = 1.dp),
                                        color = Color.White,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                        } else {
                            Text(
                                "首次购买即赠 6 个月 VIP，仅一次。\nSVIP 按月开通，解锁全部会员权益。",
                                color = Color.White.copy(alpha = 0.88f),
                                fontSize = 13.sp,
                                lineHeight = 19.sp,
                            )
                        }
                        // The per-tier end dates appear only when both are present. If either is
                        // missing, only the combined expiry above is shown.
                        if (svipEnd != null && vipEnd != null) {
                            Text(
                                "SVIP 有效期至 $svipEnd · VIP 有效期至 $vipEnd",
                                color = Color.White.copy(alpha = 0.72f),
                                fontSize = 12.sp,
                            )
                        }
                        // 剩余补签卡数：放在会员卡内，与到期时间同级显示。
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            // Defaults to 0 while status is null, so the row always renders with a
                            // number.
                            val cards = status?.cards ?: 0
                            Text("剩余补签卡 $cards 张", color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp)
                            OutlinedButton(
                                onClick = onOpenCheckin,
                                modifier = Modifier.height(32.dp),
                                shape = RoundedCornerShape(999.dp),
                                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.55f)),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                            ) {
                                // 跳转打卡页
                                Text("去使用", color = Color.White, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }

            // 套餐选择 + 开通：双套餐单选（默认 SVIP）
            PaopaoCard {
                // The two plan rows act as a single-choice group: each click overwrites
                // selectedPlan, and each row compares it against its own id.
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("选择套餐", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // VIP 月卡（基础）
                    MemberPlanRow(
                        selected = selectedPlan == "VIP_MONTH",
                        onClick = { selectedPlan = "VIP_MONTH" },
                        name = "VIP 月卡",
                        tag = "VIP",
                        tagColor = VIP_GREEN,
                        summary = "题目优化与解析增强 · 自建题库 3 个 · 每月 1 张补签卡",
                        priceYuan = priceVip,
                    )
                    // SVIP 月卡（全权益，默认推荐）
                    MemberPlanRow(
                        selected = selectedPlan == "SVIP_MONTH",
                        onClick = { selectedPlan = "SVIP_MONTH" },
                        name = "SVIP 月卡",
                        tag = "SVIP",
                        tagColor = GOLD_TAG,
                        summary = "全部 VIP 权益 · 自建题库 10 个 · 开通/续费赠 3 张补签卡",
                        priceYuan = priceSvip,
                        recLabel = "推荐",
                    )
                    // 通用主按钮：随选中套餐变化标签，点击带上对应 plan
                    val payLabel = if (selectedPlan == "VIP_MONTH") "立即开通 VIP ¥${priceVip}/月"
                        else "$ctaLabel ¥${priceSvip}/月"
                    // Copies the selection into payPlan before opening the sheet, so the sheet
                    // opens with the plan that was visible on the button.
                    PrimaryButton(payLabel, onClick = { payPlan = selectedPlan; showPay = true })
                    // 用户协议联动：内联链接跳「会员服务协议」（vip-agreement）
                    val agreeText = buildAnnotatedString {
                        append("开通即视为你已阅读并同意")
                        // Only the bracketed title appended inside withLink is clickable. Tapping
                        // it passes the same "vip-agreement" id to onOpenLegal.
                        withLink(LinkAnnotation.Clickable(
                            "vip-agreement",
                            TextLinkStyles(SpanStyle(
                                color = BrandBlue,
                                fontWeight = FontWeight.SemiBold,
                                textDecoration = TextDecoration.Underline,
                            )),
                            LinkInteractionListener { onOpenLegal("vip-agreement") },
                        )) { append("《会员服务协议》") }
                    }
                    Text(
                        agreeText,
                        Modifier.fillMaxWidth(),
                        color = TextMuted, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 18.sp,
                    )
                    Text(
                        "微信 / 支付宝支付 · 不开启自动续费，到期后需手动续费",
                        Modifier.fillMaxWidth(),
                        color = TextMuted, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 16.sp,
                    )
                }
            }

            // 权益对照（权益 · 免费 · VIP · SVIP）
            PaopaoCard {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("权益对照", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(2.dp))
                    // The no-argument call relies on PerkRow's defaults to produce the header
                    // cells, with mark switching to the header styling.
                    PerkRow(mark = true)   // 表头行
                    PERKS.forEach { PerkRow(it[0], it[1], it[2], it[3]) }
                    // The last row is built from the live prices, so it always matches the plan
                    // rows above.
                    PerkRow("获取方式", "—", "¥${priceVip}/月", "¥${priceSvip}/月")  // 获取方式行
                }
            }

            // 服务须知
            PaopaoCard {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("服务须知", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(2.dp))
                    NOTICES.forEach { Text(it, color = TextMuted, fontSize = 13.sp, lineHeight = 20.sp) }
                }
            }

            Text(
                "VIP 首次购买任意科目即赠 6 个月（仅一次），通常无需单独购买；追求完整权益建议直接 SVIP。",
                Modifier.padding(horizontal = 4.dp),
                color = TextMuted, fontSize = 11.sp, lineHeight = 18.sp,
            )
            Spacer(Modifier.height(8.dp))
        }
        } // ContentWidth

    }

    // Composed outside the Scaffold and only while showPay is true. Dismissing, paying or opening
    // orders all reset the flag first, which removes the sheet. onPaid reloads the status so the
    // card reflects the new tier.
    if (showPay) PaySheet(
        mode = "VIP_SVIP", plan = payPlan,      // 按选中套餐下单（VIP_MONTH / SVIP_MONTH）
        onDismiss = { showPay = false },
        onPaid = { showPay = false; scope.launch { store.load(tokenState.value) } },
        onOpenOrders = { showPay = false; onOpenOrders() },
    )
}

/** 双套餐选择行 —— 单选卡片：选中描边+浅底 */
@Composable
private fun MemberPlanRow(
    selected: Boolean,
    onClick: () -> Unit,
    name: String,
    tag: String,
    tagColor: Color,
    summary: String,
    priceYuan: Int,
    recLabel: String? = null,
) {
    // The price is tinted with the accent, and the selected row also gets a tinted background and
    // a border. Unselected rows get only a faint neutral background and no border.
    val accent = if (selected) BrandBlue else TextMuted
    // The clip is applied before background and clickable, so both the fill and the ripple follow
    // the rounded corners. Clickable sits before padding, so the whole padded area responds to
    // taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) BrandBlue.copy(alpha = 0.07f) else TextPrimary.copy(alpha = 0.05f))
            .then(if (selected) Modifier.border(1.dp, BrandBlue.copy(alpha = 0.45f), RoundedCornerShape(10.dp)) else Modifier)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the name and summary take all the width the price column does not need,
        // so long summaries wrap or ellipsize instead of pushing the price off screen.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(6.dp))
                Text(
                    tag,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(tagColor)
                        .padding(horizontal = 7.dp, vertical = 1.dp),
                    color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold, lineHeight = 12.sp,
                )
                // Only rows given a recLabel show the extra tag; in this screen that is the SVIP
                // row.
                if (recLabel != null) {
                    Spacer(Modifier.width(6.dp))
                    Text(recLabel, color = GOLD_TEXT, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, lineHeight = 12.sp)
                }
            }
            Text(summary, color = TextMuted, fontSize = 11.sp, lineHeight = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        // The row uses bottom alignment, so the small currency sign and unit sit level with the
        // base of the large price figure.
        Row(verticalAlignment = Alignment.Bottom) {
            Text("¥", color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("$priceYuan", color = accent, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Text("/月", color = TextMuted, fontSize = 11.sp)
        }
    }
}

/** 权益对照一行；mark 为表头行 */
@Composable
private fun PerkRow(
    name: String = "权益", free: String = "免费", vip: String = "VIP", svip: String = "SVIP", mark: Boolean = false,
) {
    // Column weights 1.5, 0.7, 0.9 and 0.9 sum to 4.0, so the perk name gets 37.5% of the width
    // and each tier column a fixed share. Header and body rows therefore line up.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            name,
            modifier = Modifier.weight(1.5f),
            color = if (mark) TextMuted else TextPrimary,
            fontSize = if (mark) 11.sp else 12.sp,
            fontWeight = if (mark) FontWeight.SemiBold else FontWeight.Normal,
        )
        Text(free, modifier = Modifier.weight(0.7f), color = TextMuted, fontSize = 11.sp, fontWeight = if (mark) FontWeight.SemiBold else FontWeight.Normal)
        Text(vip, modifier = Modifier.weight(0.9f), color = TextMuted, fontSize = 11.sp, fontWeight = if (mark) FontWeight.SemiBold else FontWeight.Normal)
        // The SVIP column is gold in body rows and muted in the header, so the top tier stands out
        // in every row below the header.
        Text(svip, modifier = Modifier.weight(0.9f), color = if (mark) TextMuted else GOLD_TEXT, fontSize = 11.sp, fontWeight = if (mark) FontWeight.SemiBold else FontWeight.SemiBold)
    }
}

/** 剩余天数，解析失败返回 null */
private fun daysLeft(endAt: String?): Long? {
    // A null or blank end date returns null before parsing, so the caller hides the pill.
    if (endAt.isNullOrBlank()) return null
    return try {
        // Counts whole days from today's local date to the date part of endAt. An end date of
        // tomorrow gives 1, today gives 0, and a past date gives a negative count that is clamped
        // to 0. Any parse failure is caught, and the function returns null.
        ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(endAt.take(10))).coerceAtLeast(0)
    } catch (e: Throwable) { null }
}
