/*
 * Models each record entry as exactly one of two cases, wrapping either a CloudFileLog or an
 * UploadTask.
 */
package com.valtanex.app

import com.valtanex.app.manager.UploadTask
import com.valtanex.app.network.model.CloudFileLog

/**
 * Sealed, so a when over items covers both cases without an else branch.
 */
internal sealed class CloudRecordItem {
    data class LogItem(val log: CloudFileLog) : CloudRecordItem()
    data class UploadingTaskItem(val task: UploadTask) : CloudRecordItem()
}
