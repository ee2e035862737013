/*
 * Holds one page of consumption records with page number, page size, total and user.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

data class ConsumptionData(
    val list: List<ConsumptionRecord>,
    val page: Int,
    @SerializedName("pageSize")
    val pageSize: Int,
    val total: Int,
    val user: String
)
