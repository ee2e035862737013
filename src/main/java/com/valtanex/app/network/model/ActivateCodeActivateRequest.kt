package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

/**
 * 激活码激活请求参数
 */
data class ActivateCodeActivateRequest(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("activate_code") val activateCode: String? = null,
    @SerializedName("activate_code_list") val activateCodeList: List<String>? = null,
    @SerializedName("tag_side") val tagSide: Int
)
