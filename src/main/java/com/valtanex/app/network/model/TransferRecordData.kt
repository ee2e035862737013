/*
 * Describes one transfer of a device between two users. Every field has a default, so a record
 * with absent values falls back to zero, null, false, or true for need_transfer_code.
 */
package com.valtanex.app.network.model

/**
 * status holds one of the TransferStatus codes, so the default 0 reads as PENDING.
 */
data class TransferRecordData(
    val id: Int = 0,
    val transfer_no: String? = null,
    val transfer_code: String? = null,
    val from_user_id: Int? = null,
    val to_user_id: Int? = null,
    val to_user_phone: String? = null,
    val phone_id: Int? = null,
    val device_cloud_id: String? = null,
    val device_name: String? = null,
    val device_type: String? = null,
    val status: Int = 0,           // 0=待接收 1=成功 2=已取消
    val factory_reset: Boolean = false,
    val need_transfer_code: Boolean = true,
    val created_at: String? = null,
    val confirmed_at: String? = null,
    val expired_at: String? = null,
)
