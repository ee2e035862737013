package com.valtanex.app.network.model

// SwapConfirmData.list 的子项
data class SwapConfirmItem(
    val old_phone_id: Int = 0,
    val new_phone_id: Int = 0,
    val new_cloud_id: String? = null,
    val new_over_time: String? = null,
)
