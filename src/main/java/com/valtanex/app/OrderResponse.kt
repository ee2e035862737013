/*
 * Reduces a renewal order reply, whose data may be any JSON value, to one OrderPaymentMeta with a
 * payment type and flat string parameters for the payment step. Gson fills the meta fields from
 * data, and every primitive field of data is also copied out as a string.
 */
package com.valtanex.app

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * 续费订单响应（api/app/rent/RenewRentPhone）：code、msg、errors，data 与购买订单相同，
 * 含 OrderPaymentMeta 的字段、pay_channel 及微信/支付宝支付参数。
 */
data class OrderResponse(
    @SerializedName("code") val statusCode: Int = 0,
    @SerializedName("msg") val msg: String = "",
    @SerializedName("errors") val errors: List<String> = emptyList(),
    @SerializedName("data") val data: JsonElement? = null
) {
    /**
     * 无需支付、已支付或金额为0时类型为 "free"（与购买订单的判断相同），否则为 data 的
     * pay_channel；没有 pay_channel 时按参数判断（prepayid 为微信，order_string/credential 为支付宝）。
     */
    fun resolvePayment(): OrderPaymentMeta {
        // A missing, array or primitive data is treated as an empty object, so parsing goes on
        // instead of throwing.
        val json = data?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val meta = Gson().fromJson(json, OrderPaymentMeta::class.java)
        // Nested objects and arrays are left out of params, so credential is detected only through
        // json.has in the alipay branch.
        val params = json.entrySet()
            .filter { it.value.isJsonPrimitive }
            .associate { it.key to it.value.asString }
        // The free checks come first: pay_channel "wechat" with paid true still gives "free".
        val type = when {
            meta.payment_required == false || meta.paid == true || meta.pay_amount == 0.0 -> "free"
            !params["pay_channel"].isNullOrBlank() -> params.getValue("pay_channel")
            params.containsKey("prepayid") -> "wechat"
            params.containsKey("order_string") || json.has("credential") -> "alipay"
            else -> ""
        }
        return meta.copy(type = type, resolvedPayParams = params)
    }
}
