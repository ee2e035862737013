/*
 * Update details: version number, download link, force-update flag and content text.
 */
package com.valtanex.app.network.model

data class UpdateInfo(
    val id: Int,
    val version_num: String,
    val download_link: String,
    val force_update: Boolean,
    val up_date_content: String
)
