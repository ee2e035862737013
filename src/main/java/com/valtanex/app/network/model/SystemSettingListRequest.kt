/*
 * Settings list filter and paging; every field defaults to null.
 */
package com.valtanex.app.network.model

data class SystemSettingListRequest(
    val category: String? = null,
    val keyword: String? = null,
    val page: Int? = null,
    val pageSize: Int? = null
)
