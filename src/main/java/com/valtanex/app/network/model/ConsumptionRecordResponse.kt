package com.valtanex.app.network.model

/**
 * Response model for consumption records.
 */
data class ConsumptionRecordResponse(
    val code: Int,
    val data: ConsumptionData,
    val msg: String
)
