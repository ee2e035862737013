/*
 * Fetches a user's coupons with Retrofit and turns them into sorted checkout options, each with a
 * display label, availability reason and discount amount, plus shared money and error-message
 * helpers. Raw items reach the caller through callbacks from loadUserCoupons, and the caller then
 * passes them with the order total to buildCouponOptions. buildCouponOptions builds each option
 * through toOrderCouponOption, which relies on evaluateAvailability, calculateDiscount,
 * buildDisplayValue and formatEndDate. Amounts are rounded to two decimals through roundAmount.
 * The object keeps no mutable state.
 */
package com.valtanex.app

import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.UCouponItem
import com.valtanex.app.network.model.UCouponListData
import com.valtanex.app.network.model.UCouponListRequest
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object OrderCouponSupport {
    /**
     * Runs asynchronously and calls exactly one of onSuccess or onError per request, including on
     * network failure.
     */
    fun loadUserCoupons(userId: Int, onSuccess:(List<UCouponItem>) -> Unit, onError:(String) -> Unit) {
        RetrofitManager.apiService.getUCouponList(UCouponListRequest(user_id = userId))
            .enqueue(object : Callback<BaseResponse<UCouponListData>> {
                override fun onResponse(call: Call<BaseResponse<UCouponListData>>, response: Response<BaseResponse<UCouponListData>>) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body == null) {
                            onError("优惠券数据为空")
                        } else if (body.code == 200 || body.code == 0) {
                            onSuccess(body.data.list)
                        } else {
                            onError(body.msg.ifBlank { "获取优惠券失败" })
                        }
                    } else {
                        // For HTTP errors the msg from the error body is used when one can be
                        // read, otherwise a text holding the HTTP status code.
                        onError(parseErrorMsg(response) ?: "加载优惠券失败(${response.code()})")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<UCouponListData>>, t: Throwable) {
                    onError(parseThrowableMessage(t, "优惠券加载失败，请稍后重试"))
                }
            })
    }

    /**
     * Items whose coupon_id and user_coupon_id are both zero or negative are dropped. The rest are
     * sorted with usable options first, then by larger discount, then by lower threshold, so two
     * usable options worth 20 and 10 list the 20 first.
     */
    fun buildCouponOptions(rawCoupons: List<UCouponItem>, orderTotal: Double): List<OrderCouponOption> {
        return rawCoupons
            .filter { it.coupon_id > 0 || it.user_coupon_id > 0 }
            .map { toOrderCouponOption(it, orderTotal) }
            .sortedWith(
                compareByDescending<OrderCouponOption> { it.available }
                    .thenByDescending { it.discountAmount }
                    .thenBy { it.minOrderAmount }
            )
    }

    /**
     * For DISCOUNT, a value of 8 on a total of 100 gives ratio 0.8 and a discount of 20, and 0.85
     * gives 15. Any other type is a flat amount, so 30 on a total of 20 is capped to 20.
     */
    fun calculateDiscount(rawCoupon: UCouponItem, orderTotal: Double): Double {
        if (orderTotal <= 0.0) return 0.0

        val type = rawCoupon.coupon_type.orEmpty().uppercase(Locale.ROOT)
        val raw = when (type) {
            "DISCOUNT" -> {
                // Values up to 1 are a ratio, larger ones are tenths (e.g. 8 means 80%)
                val discountRatio = if (rawCoupon.discount_value <= 1) {
                    rawCoupon.discount_value
                } else {
                    rawCoupon.discount_value / 10.0
                }.coerceIn(0.0, 1.0)
                (1.0 - discountRatio) * orderTotal
            }
            else -> rawCoupon.discount_value
        }
        return roundAmount(raw.coerceIn(0.0, orderTotal))
    }

    /**
     * The discount is clamped to the rounded total, so the payable amount is never negative.
     */
    fun calculatePayableAmount(orderTotal: Double, discountAmount: Double): Double {
        val safeOrderTotal = roundAmount(orderTotal.coerceAtLeast(0.0))
        val safeDiscount = roundAmount(discountAmount.coerceIn(0.0, safeOrderTotal))
        return roundAmount((safeOrderTotal - safeDiscount).coerceAtLeast(0.0))
    }

    fun roundAmount(amount: Double): Double {
        // BigDecimal.valueOf uses the double's shortest decimal string, so 2.675 rounds HALF_UP to
        // 2.68 rather than to 2.67.
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).toDouble()
    }

    fun formatAmount(amount: Double): String {
        // The default locale may print a comma as the decimal separator.
        return String.format(Locale.getDefault(), "%.2f", roundAmount(amount))
    }

    fun formatNumber(value: Double): String {
        // Whole values drop the decimals, so 8.0 prints as "8", and any other value is shown with
        // one decimal place.
        return if (value % 1.0 == 0.0) value.toInt().toString() else String.format(Locale.getDefault(), "%.1f", value)
    }

    private fun toOrderCouponOption(rawCoupon: UCouponItem, orderTotal: Double): OrderCouponOption {
        val normalizedType = rawCoupon.coupon_type.orEmpty().uppercase(Locale.ROOT)
        // The title falls back from the name to the code, and then to a generic label when both
        // are blank.
        val resolvedName = rawCoupon.coupon_name.orEmpty().ifBlank { rawCoupon.coupon_code.orEmpty() }
        val minOrderAmount = rawCoupon.min_order_amount.coerceAtLeast(0.0)
        val threshold = if (minOrderAmount > 0) "满${formatNumber(minOrderAmount)}可用" else "无门槛"
        val availability = evaluateAvailability(rawCoupon, orderTotal)

        return OrderCouponOption(
            couponId = rawCoupon.coupon_id,
            userCouponId = rawCoupon.user_coupon_id,
            title = resolvedName.ifBlank { "优惠券" },
            typeLabel = when (normalizedType) {
                "DISCOUNT" -> "折扣券"
                "FULL_DISCOUNT" -> "代金券"
                else -> "优惠券"
            },
            displayValue = buildDisplayValue(normalizedType, rawCoupon.discount_value),
            validityText = formatEndDate(rawCoupon.end_date),
            conditionText = threshold,
            discountAmount = calculateDiscount(rawCoupon, orderTotal),
            available = availability.first,
            reasonText = availability.second,
            minOrderAmount = minOrderAmount
        )
    }

    /**
     * Checks run in order, and the first one that fails sets the reason, so a used coupon reports
     * used even if it is also expired.
     */
    private fun evaluateAvailability(rawCoupon: UCouponItem, orderTotal: Double): Pair<Boolean, String> {
        val status = rawCoupon.status.orEmpty().uppercase(Locale.ROOT)
        if (status == "USED") return false to "该优惠券已使用"
        if (status == "EXPIRED" || rawCoupon.is_expired) return false to "该优惠券已过期"
        // A coupon not flagged as claimed is blocked even when its status is blank.
        if (status == "UNCLAIMED" || !rawCoupon.is_claimed) return false to "该优惠券未领取"

        // An inactive flag blocks only when a non-blank status other than UNUSED is also present.
        if (!rawCoupon.is_active && status.isNotBlank() && status != "UNUSED") {
            return false to "当前状态不可使用"
        }

        val minOrderAmount = rawCoupon.min_order_amount.coerceAtLeast(0.0)
        // The small tolerance lets a total equal to the threshold pass despite floating-point
        // error. A threshold of 100 against a total of 80 reports 20.00 remaining.
        if (orderTotal + 0.000001 < minOrderAmount) {
            val remain = (minOrderAmount - orderTotal).coerceAtLeast(0.0)
            return false to "订单金额未达到门槛，还差¥${formatAmount(remain)}"
        }

        val discountAmount = calculateDiscount(rawCoupon, orderTotal)
        // A DISCOUNT value of 10 gives ratio 1.0 and a zero discount, so such a coupon is marked
        // unusable here.
        if (discountAmount <= 0.0) {
            return false to "当前订单不可使用"
        }

        return true to "预计减免¥${formatAmount(discountAmount)}"
    }

    private fun buildDisplayValue(couponType: String, discountValue: Double): String {
        return if (couponType == "DISCOUNT") {
            // Uses the same scale rule as calculateDiscount, so 0.85 shows as 8.5 and 8 shows as
            // 8.
            val percent = if (discountValue <= 1) discountValue * 10 else discountValue
            "${formatNumber(percent)}折"
        } else {
            "¥${formatNumber(discountValue)}"
        }
    }

    private fun formatEndDate(raw: String?): String {
        if (raw.isNullOrBlank()) return "--"
        // Patterns are tried in order and the first successful parse is formatted. If no pattern
        // parses, the raw string is returned unchanged.
        val target = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault())
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd HH:mm:ss"
        )
        patterns.forEach { pattern ->
            try {
                val parsed = SimpleDateFormat(pattern, Locale.getDefault()).parse(raw) ?: return@forEach
                return target.format(parsed)
            } catch (_: Exception) {
            }
        }
        return raw
    }

    /**
     * Returns null when the error body is empty or cannot be read, so the caller falls back to its
     * own text.
     */
    internal fun parseErrorMsg(response: Response<*>): String? {
        return try {
            val errStr = response.errorBody()?.string().orEmpty()
            if (errStr.isBlank()) null else parseJsonMessage(errStr)
        } catch (_: Exception) {
            null
        }
    }

    internal fun parseThrowableMessage(t: Throwable, fallback: String): String {
        // A null or blank result from the throwable's message falls back to the given text.
        return parseJsonMessage(t.message).orEmpty().ifBlank { fallback }
    }

    /**
     * Text before the first brace is ignored, and input with no brace is returned trimmed. The msg
     * value wins over the code, so "HTTP 400 {\"code\":401}" yields a failure text holding 401,
     * and input with neither key is returned whole.
     */
    private fun parseJsonMessage(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val start = raw.indexOf('{')
        if (start < 0) return raw.trim()

        val json = raw.substring(start)
        val codeMatch = Regex("\"code\"\\s*:\\s*(\\d+)").find(json)
        val msgMatch = Regex("\"msg\"\\s*:\\s*\"([^\"]+)\"").find(json)

        return msgMatch?.groupValues?.get(1)
            ?: codeMatch?.groupValues?.get(1)?.let { "请求失败($it)" }
            ?: raw.trim()
    }

}
