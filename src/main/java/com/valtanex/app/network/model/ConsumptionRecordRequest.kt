package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/**
 * Request model for consumption records.
 */
data class ConsumptionRecordRequest(
    @SerializedName("user_id")
    val userId: Int,
    
    @SerializedName("page")
    val page: Int = 1,
    
    @SerializedName("page_size")
    val pageSize: Int = 10,

    @SerializedName("pay_way")
    val payWay: String? = null,

    @SerializedName("where")
    val where: com.valtanex.app.network.model.SearchCondition? = null
)
