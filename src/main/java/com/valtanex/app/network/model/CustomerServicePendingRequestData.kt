/*
 * Wraps the pending requests in a field named list, empty by default.
 */
package com.valtanex.app.network.model

data class CustomerServicePendingRequestData(
    val list: List<CustomerServicePendingRequest> = emptyList()
)
