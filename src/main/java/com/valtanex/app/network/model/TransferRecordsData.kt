/*
 * Wraps one page of transfer records with the total count, page number and page size.
 */
package com.valtanex.app.network.model

data class TransferRecordsData(
    val list: List<TransferRecordData> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val size: Int = 10,
)
