/*
 * Wraps the account endpoints (VIP status, monthly check-ins, wrong-question deletion, payment
 * plans and orders, feedback) over the shared ApiClient. Each method builds a relative path, calls
 * api get, post or delete, and decodes typed replies with api.json and a generated serializer. Pay
 * plans go through parsePayPlans instead of a direct serializer. The class holds no state beyond
 * the client.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.json.JsonObject

class MeRepository(private val api: ApiClient) {

    suspend fun vipMe(): VipStatus =
        api.json.decodeFromJsonElement(VipStatus.serializer(), api.get("vip/me"))

    /**
     * A blank month leaves the query off entirely. A non-blank month goes into the query string as
     * given, without URL encoding.
     */
    suspend fun checkins(month: String = ""): CheckinMonth =
        api.json.decodeFromJsonElement(
            CheckinMonth.serializer(),
            api.get(if (month.isBlank()) "checkins" else "checkins?month=$month"),
        )

    /**
     * Both ids are interpolated unencoded into the path and query.
     */
    suspend fun deleteWrongQuestion(questionId: String, bankId: String) {
        api.delete("wrong-questions/$questionId?bankId=$bankId")
    }

    /**
     * The POST carries no body, and the reply is returned undecoded.
     */
    suspend fun checkin() = api.post("checkins", null)

    suspend fun checkinMakeup(day: String) = api.post("checkins/makeup", api.obj("day" to day))

    /**
     * One element that fails to decode throws for the whole list.
     */
    suspend fun payOrders(): List<OrderItem> =
        api.asArray(api.get("pay/orders")).map { api.json.decodeFromJsonElement(OrderItem.serializer(), it) }

    suspend fun payPlans(subjectId: String = ""): PayPlansDto {
        val url = if (subjectId.isBlank()) "pay/plans" else "pay/plans?subjectId=$subjectId"
        // A non-object reply becomes an empty object, so parsePayPlans falls back to an empty plan
        // list, null plans and both channels false instead of throwing.
        return parsePayPlans((api.get(url) as? JsonObject) ?: JsonObject(emptyMap()))
    }

    suspend fun createPayOrder(
        subjectId: String = "",
        productType: String = "",
        plan: String,
        channel: String,
    ): PayOrderDto =
        api.json.decodeFromJsonElement(
            PayOrderDto.serializer(),
            api.post(
                "pay/orders",
                api.obj(
                    "plan" to plan,
                    "channel" to channel,
                    // blank values are sent as null
                    "subjectId" to subjectId.takeIf { it.isNotBlank() },
                    "productType" to productType.takeIf { it.isNotBlank() },
                ),
            ),
        )

    suspend fun getPayOrder(orderId: String): PayOrderDto =
        api.json.decodeFromJsonElement(PayOrderDto.serializer(), api.get("pay/orders/$orderId"))

    /**
     * The POST carries no body, and the reply is decoded as a PayOrderDto.
     */
    suspend fun continuePayOrder(orderId: String): PayOrderDto =
        api.json.decodeFromJsonElement(PayOrderDto.serializer(), api.post("pay/orders/$orderId/pay"))

    /** 意见反馈：问题描述 + 可选联系方式；空白联系方式按 null 发送。 */
    suspend fun feedback(content: String, contact: String = "") {
        api.post("me/feedback", api.obj("content" to content, "contact" to contact.takeIf { it.isNotBlank() }))
    }
}
