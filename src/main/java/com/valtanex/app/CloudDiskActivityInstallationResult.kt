package com.valtanex.app

import com.valtanex.app.utils.CustomToast
import org.json.JSONObject

internal fun CloudDiskActivity.showInstallationResult(response: JSONObject, deviceIds: IntArray) {
    // A missing code reads as -1 and is reported as failure; only 200 reloads storage.
    val code = response.optInt("code", -1)
    val msg = response.optString("msg", "未知错误")
    
    if (code == 200) {
        CustomToast.showLong(this, "应用推送成功：${deviceIds.size} 台设备已处理完成")
        loadStorageInfo()
    } else if (code == 207) {
        CustomToast.showLong(this, msg)
    } else {
        CustomToast.showShort(this, "安装失败: $msg")
    }
}
