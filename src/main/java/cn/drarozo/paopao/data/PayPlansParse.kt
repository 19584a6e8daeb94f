/*
 * Turns a pay-plans reply into a PayPlansDto while tolerating missing or malformed parts. Each
 * field is decoded separately with a lenient Json, and a failure yields an empty list or null for
 * that field alone.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Unknown keys are skipped. coerceInputValues replaces nulls or unknown enum values with the
 * property default where one exists.
 */
private val payPlansJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
}

fun parsePayPlans(obj: JsonObject): PayPlansDto {
    val plans =
        runCatching {
            // A missing plans key hands jsonElementArray an empty object. Any exception in this
            // block, including from a single bad plan, empties the whole list.
            jsonElementArray(obj["plans"] ?: JsonObject(emptyMap())).map { el ->
                payPlansJson.decodeFromJsonElement(PayPlanDto.serializer(), el)
            }
        }.getOrDefault(emptyList())

    val svip =
        runCatching {
            // A missing key decodes an empty object, which succeeds only if every PayPlanDto field
            // has a default; otherwise svip is null.
            payPlansJson.decodeFromJsonElement(
                PayPlanDto.serializer(),
                obj["svipPlan"] ?: JsonObject(emptyMap()),
            )
        }.getOrNull()

    val vip =
        runCatching {
            payPlansJson.decodeFromJsonElement(
                PayPlanDto.serializer(),
                obj["vipPlan"] ?: JsonObject(emptyMap()),
            )
        }.getOrNull()

    val channels = obj["channels"] as? JsonObject
    // contentOrNull gives "true" for both JSON true and the string "true". False, "1", a missing
    // key or missing channels all give false.
    val wechat = (channels?.get("wechat") as? JsonPrimitive)?.contentOrNull == "true"
    val alipay = (channels?.get("alipay") as? JsonPrimitive)?.contentOrNull == "true"

    return PayPlansDto(
        plans = plans,
        svipPlan = svip,
        vipPlan = vip,
        wechat = wechat,
        alipay = alipay,
    )
}
