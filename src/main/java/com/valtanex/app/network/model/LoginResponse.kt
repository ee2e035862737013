/*
 * Gson-parsed login reply; tokne may be null and needSetPassword defaults false.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val userid: Int,
    val tokne: String? = null,
    @SerializedName("need_set_password")
    val needSetPassword: Boolean = false
)
