/*
 * Paged settings result; defaults mean an empty first page.
 */
package com.valtanex.app.network.model

data class SystemSettingListData(
    val list: List<SystemSettingItem> = emptyList(),
    val page: Int = 1,
    val pageSize: Int = 20,
    val total: Int = 0
)
