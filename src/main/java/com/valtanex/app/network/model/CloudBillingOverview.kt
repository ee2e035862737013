/*
 * Bundles storage, push traffic and notice data; every field has a default, so
 * CloudBillingOverview() starts disabled.
 */
package com.valtanex.app.network.model

data class CloudBillingOverview(
    val enabled: Boolean = false,
    val storage: CloudStorageUsage = CloudStorageUsage(),
    val push_traffic: CloudPushTrafficUsage = CloudPushTrafficUsage(),
    val notice: CloudDiskNotice = CloudDiskNotice(),
)
