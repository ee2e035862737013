package com.valtanex.app

import com.valtanex.app.utils.CustomToast
import org.json.JSONObject

internal fun CloudDiskActivity.showFilePushResult(response: JSONObject, deviceIds: IntArray) {
    val code = response.optInt("code", -1)
    val msg = response.optString("msg", "未知错误")
    
    if (code == 200) {
        CustomToast.showLong(this, "文件已推送到 ${deviceIds.size} 台设备！")
        loadStorageInfo()
    } else if (code == 207) {
        // For 207 the server message is shown as is, and storage info is not reloaded.
        CustomToast.showLong(this, msg)
    } else {
        CustomToast.showShort(this, "推送失败: $msg")
    }
}
