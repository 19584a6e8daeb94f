// Backend stand-in: a stand-in of the app's server for running and testing here (not the real
// service). This file: VIP status (always as stored: NONE unless a test changes it), check-ins
// against the day's answered count and goal, make-up cards, pay plans and orders that stay unpaid.
package stubs.backend

import java.time.LocalDate
import java.time.YearMonth
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private fun StubState.checkinMonth(u: User, month: YearMonth): JsonObject {
    val days = checkins[u.id] ?: java.util.TreeMap()
    val today = today()
    val goal = dailyGoal(u)
    val done = todayAnswered(u.id)
    val checked = today in days
    return buildJsonObject {
        put("month", month.toString())
        put("days", JsonArray(days.filterKeys { YearMonth.from(it) == month }.map { (d, src) ->
            buildJsonObject { put("day", d.toString()); put("source", src) }
        }))
        put("today", today.toString())
        put("checkedToday", checked)
        put("canCheckin", !checked && done >= goal)
        put("todayDone", done)
        put("goal", goal)
        put("streak", streak(u.id))
        put("totalCheckins", days.size)
        put("cards", u.makeupCards)
    }
}

private fun StubState.plansFor(subjectId: String?): List<JsonObject> {
    val prices = subjectId?.let { subjects[it] ?: subjects.values.firstOrNull { s -> s.bankId == it } }?.json?.get("prices").asObj()
    return (payPlans["plans"] as? JsonArray).orEmpty().map { it.jsonObject }.map { p ->
        val price = prices.i(p.s("key").orEmpty())
        if (price == null) p else JsonObject(p + mapOf("priceCents" to kotlinx.serialization.json.JsonPrimitive(price)))
    }
}

internal fun Router.meRoutes(st: StubState) {
    get("vip/me") { c ->
        val u = c.me
        buildJsonObject {
            put("level", u.vipLevel)
            put("startAt", u.vipStartAt); put("endAt", u.svipEndAt ?: u.vipEndAt)
            put("vipEndAt", u.vipEndAt); put("svipEndAt", u.svipEndAt)
            put("cards", u.makeupCards)
            put("vipPriceFen", st.payPlans["vipPlan"].asObj().i("priceCents"))
            put("svipPriceFen", st.payPlans["svipPlan"].asObj().i("priceCents"))
        }
    }

    get("checkins") { c ->
        val month = c.q("month").takeIf { it.isNotBlank() }?.let {
            runCatching { YearMonth.parse(it) }.getOrElse { throw StubError(400, "月份格式应为 yyyy-MM") }
        } ?: YearMonth.from(st.today())
        st.checkinMonth(c.me, month)
    }
    post("checkins") { c ->
        val u = c.me
        val today = st.today()
        val days = st.checkins.getOrPut(u.id) { java.util.TreeMap() }
        if (today in days) throw StubError(409, "今日已打卡")
        val done = st.todayAnswered(u.id)
        val goal = st.dailyGoal(u)
        if (done < goal) throw StubError(400, "今日已做 $done 题，还差 ${goal - done} 题达到每日目标", "GOAL_NOT_REACHED")
        days[today] = "DAILY"
        buildJsonObject { put("day", today.toString()); put("streak", st.streak(u.id)) }
    }
    post("checkins/makeup") { c ->
        val u = c.me
        val day = runCatching { LocalDate.parse(c.required("day", "补签日期")) }.getOrElse { throw StubError(400, "日期格式应为 yyyy-MM-dd") }
        val today = st.today()
        if (!day.isBefore(today) || day.isBefore(today.minusDays(30))) throw StubError(400, "只能补签最近 30 天内的日期")
        val days = st.checkins.getOrPut(u.id) { java.util.TreeMap() }
        if (day in days) throw StubError(409, "该日已打卡")
        if (u.makeupCards <= 0) throw StubError(403, "补签卡不足", "NO_CARD")
        u.makeupCards--
        days[day] = "MAKEUP"
        buildJsonObject { put("day", day.toString()); put("streak", st.streak(u.id)); put("cards", u.makeupCards) }
    }

    get("pay/plans") { c ->
        val subjectId = c.q("subjectId").ifBlank { null }
        buildJsonObject {
            put("plans", JsonArray(st.plansFor(subjectId)))
            st.payPlans["vipPlan"]?.let { put("vipPlan", it) }
            st.payPlans["svipPlan"]?.let { put("svipPlan", it) }
            put("channels", st.payPlans["channels"].asObj())
        }
    }
    get("pay/orders") { c ->
        JsonArray(st.orders.values.filter { it.userId == c.me.id }.sortedByDescending { it.createdAtMs }.map(st::orderItemJson))
    }
    post("pay/orders") { c ->
        val u = c.me
        val planKey = c.required("plan", "套餐")
        val channel = c.required("channel", "支付渠道").uppercase()
        if (channel !in setOf("ALIPAY_APP", "WECHAT_APP", "ALIPAY_PAGE", "MINIAPP")) throw StubError(400, "不支持的支付渠道")
        val productType = c.str("productType").orEmpty()
        val subject = c.str("subjectId")?.takeIf { it.isNotBlank() }?.let { st.subjectOr404(it) }
        val plan = if (productType.isNotBlank()) {
            listOfNotNull(st.payPlans["vipPlan"] as? JsonObject, st.payPlans["svipPlan"] as? JsonObject).firstOrNull { it.s("key") == planKey }
        } else {
            if (subject == null) throw StubError(400, "缺少科目")
            st.plansFor(subject.id).firstOrNull { it.s("key") == planKey }
        } ?: throw StubError(400, "套餐不存在")
        st.orders.values.forEach(st::closeIfExpired)
        st.orders.values.firstOrNull {
            it.userId == u.id && it.status == "PENDING" && it.plan == planKey && it.channel == channel &&
                it.productType == productType && it.subjectId == (subject?.id ?: "")
        }?.let { return@post st.payOrderJson(it, reused = true) }
        val minutes = st.payPlans.i("orderMinutes") ?: 15
        val now = st.now()
        val o = Order(st.newId(), u.id, planKey, plan.s("name").orEmpty(), channel, productType, subject?.id ?: "",
            subject?.name, plan.i("priceCents") ?: 0, now, now + minutes * 60_000L)
        st.orders[o.id] = o
        println("[stub-pay] order ${o.id} created PENDING (${o.amountCents} cents, $channel); the stand-in never marks it paid")
        st.payOrderJson(o, reused = false)
    }
    get("pay/orders/{orderId}") { c ->
        val o = st.orders[c.param("orderId")]?.takeIf { it.userId == c.me.id } ?: throw StubError(404, "订单不存在")
        st.payOrderJson(o, reused = false)
    }
    post("pay/orders/{orderId}/pay") { c ->
        val o = st.orders[c.param("orderId")]?.takeIf { it.userId == c.me.id } ?: throw StubError(404, "订单不存在")
        st.closeIfExpired(o)
        if (o.status != "PENDING") throw StubError(400, "订单已关闭，请重新下单", "ORDER_CLOSED", o.id)
        st.payOrderJson(o, reused = true)
    }
}
