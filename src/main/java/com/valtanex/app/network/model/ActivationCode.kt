/*
 * Activation code record; id and uuid match their JSON keys, so only the other fields need
 * SerializedName.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

data class ActivationCode(
    val id: Int,
    val uuid: String,
    @SerializedName("buy_day")
    val buyDay: Int,
    @SerializedName("time_type")
    val timeType: Int
)
