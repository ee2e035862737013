/*
 * Holds one banner's data. BannerAdapter reads only imageUrl and passes the whole item to clicks.
 */
package com.valtanex.app.adapter

data class BannerItem(
    val id: Int,
    val title: String,
    val imageUrl: String?,
    val activateInfoId: Int? = null,
    val activateType: Int? = null,
    val activateContent: String? = null,
    val jumpUrl: String? = null
)
