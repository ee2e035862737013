/*
 * Holds one transfer record for a list row, together with its device details.
 */
package com.valtanex.app.adapter

/**
 * dialogAccount defaults to targetAccount, and transferCode and expiredAt may be null.
 */
data class TransferRecordItem(
    val orderNo: String,
    val time: String,
    val isTransferOut: Boolean,
    val status: Int,
    val deviceCount: Int,
    val targetAccount: String,
    val dialogAccount: String = targetAccount,
    val transferCode: String? = null,
    val expiredAt: String? = null,
    val needTransferCode: Boolean = true,
    val detailDevices: List<TransferDeviceDetail> = emptyList()
)
