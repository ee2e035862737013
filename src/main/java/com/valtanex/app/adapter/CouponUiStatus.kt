/*
 * Integer codes that CouponAdapter maps to button text, styling and enablement.
 */
package com.valtanex.app.adapter

object CouponUiStatus {
    // 页面内部统一状态码
    const val CLAIM = 0
    const val USE = 1
    const val USED = 2
    const val EXPIRED = 3
}
