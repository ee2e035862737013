/*
 * Gson request body with snake_case keys: a required user id and tag side, plus phone ids and
 * activate codes sent singly or as lists, each nullable.
 */
package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

data class ActivateCodeRenewRequest(
    @SerializedName("user_id")
    val userId: Int,
    @SerializedName("phone_id")
    val phoneId: Int? = null,
    @SerializedName("phone_id_list")
    val phoneIdList: List<Int>? = null,
    @SerializedName("activate_code")
    val activateCode: String? = null,
    @SerializedName("activate_code_list")
    val activateCodeList: List<String>? = null,
    @SerializedName("tag_side")
    val tagSide: Int
)
