/*
 * Names the integer status codes that the status fields of TransferRecordData and
 * TransferRecordsRequest carry.
 */
package com.valtanex.app.network.model

// 转让状态
object TransferStatus {
    const val PENDING = 0
    const val COMPLETED = 1
    const val CANCELED = 2
}
