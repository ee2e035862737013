/*
 * Describes one activity as Gson reads it from snake_case JSON: name and description text,
 * optional content, image and jump link, a type code and minimum day and buy-count requirements.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor that Gson can use, and
 * keys missing from the JSON keep these values, such as 0 for id or an empty name.
 */
data class ActivateInfo(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("created_at")
    val createdAt: String? = null,
    @SerializedName("updated_at")
    val updatedAt: String? = null,
    @SerializedName("activate_name")
    val activateName: String = "",
    @SerializedName("activate_desc")
    val activateDesc: String = "",
    @SerializedName("activate_content")
    val activateContent: String? = null,
    @SerializedName("jump_url")
    val jumpUrl: String? = null,
    @SerializedName("activate_type")
    val activateType: Int = 0,
    @SerializedName("activate_img")
    val activateImg: String? = null,
    @SerializedName("activate_class")
    val activateClass: Boolean? = null,
    @SerializedName("activate")
    val activate: Double? = null,
    @SerializedName("minimum_requirements_day")
    val minimumRequirementsDay: Int? = null,
    @SerializedName("minimum_requirements_buyNum")
    val minimumRequirementsBuyNum: Int? = null
)
