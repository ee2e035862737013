/*
 * Gson-mapped pair of type and value strings, both null when absent.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

data class PackageChangeAlipayCredential(
    @SerializedName("type") val type: String? = null,
    @SerializedName("value") val value: String? = null
)
