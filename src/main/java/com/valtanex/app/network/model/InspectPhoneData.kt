package com.valtanex.app.network.model

import com.google.gson.annotations.SerializedName

// 检查手机号返回的数据
data class InspectPhoneData(
    @SerializedName("is_password_set") val isPasswordSet: Boolean = false,
    @SerializedName("need_set_password") val needSetPassword: Boolean = false
)
