/*
 * Serializable holder for a plan list, optional svip and vip plans, and two boolean flags.
 */
package cn.drarozo.paopao.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any field.
 */
@Serializable
data class PayPlansDto(
    val plans: List<PayPlanDto> = emptyList(),
    val svipPlan: PayPlanDto? = null,
    val vipPlan: PayPlanDto? = null,
    val wechat: Boolean = false,
    val alipay: Boolean = false,
)
