/*
 * Holds one log record of an action on a cloud file; its property names mirror snake_case JSON
 * keys, so Gson can map them without annotations.
 */
package com.valtanex.app.network.model

import com.google.gson.JsonElement

/**
 * Every parameter has a default, so a missing number reads as 0 and other missing fields read as
 * null; action_result is a raw JsonElement, so it can hold any JSON shape.
 */
data class CloudFileLog(
    val id: Int = 0,
    val task_id: Int? = null,
    val user_id: Int = 0,
    val file_id: Int = 0,
    val action_type: Int = 0,
    val action_type_text: String? = null,
    val file_name: String? = null,
    val file_size: Long? = null,
    val version_name: String? = null,
    val type_file: String? = null,
    val target_device_ids: List<Int>? = null,
    val target_device_nos: List<String>? = null,
    val target_device_display: String? = null,
    val remark: String? = null,
    val remark_display: String? = null,
    val action_status: String? = null,
    val action_result: JsonElement? = null,
    val error_message: String? = null,
    val completed_at: String? = null,
    val created_at: String? = null
)
