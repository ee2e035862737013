/*
 * One stored file record with field names matching the JSON keys. Only id and user_id are
 * non-null; price stays an untyped JsonElement, defaulting to null.
 */
package com.valtanex.app.network.model

import com.google.gson.JsonElement

data class CloudFile(
    val id: Int,
    val user_id: Int,
    val file_name: String?,
    val file_path: String?,
    val file_size: Long?,
    val hash_file: String?,
    val type_file: String?,
    val package_name: String?,
    val version_code: Int?,
    val version_name: String?,
    val app_icon_url: String?,
    val created_at: String?,
    val updated_at: String?,
    val log_info: String?,
    val price: JsonElement? = null
)
