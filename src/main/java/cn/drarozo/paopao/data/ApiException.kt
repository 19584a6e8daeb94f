/*
 * Exception carrying the HTTP status plus optional business code and orderId.
 */
package cn.drarozo.paopao.data

class ApiException(
    message: String,
    val code: Int = 0,
    /** 业务错误码 */
    val businessCode: String? = null,
    /** 订单 ID */
    val orderId: String? = null,
) : Exception(message)
