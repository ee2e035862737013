/*
 * Parameters for requesting a page of transfer records, defaulting to page 1, 10 per page,
 * direction 0.
 */
package com.valtanex.app.network.model

data class TransferRecordsRequest(
    val page: Int = 1,
    val pageSize: Int = 10,
    val direction: Int = 0,
    val status: Int? = null,      // 0=待接收 1=成功 2=已取消
    val keyword: String? = null,
)
