/*
 * Holds one optional device designation filter, which Gson writes under the key
 * device_designation.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

data class SearchCondition(
    @SerializedName("device_designation")
    val deviceDesignation: String? = null
)
