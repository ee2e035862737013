/*
 * Shows a short toast saying the named action failed to reach the server.
 */
package com.valtanex.app

import com.valtanex.app.utils.CustomToast

internal fun showPushFileFailureToast(activity: CloudDiskActivity, actionName: String) {
    CustomToast.showShort(activity, "${actionName}失败: 与服务器连接异常")
}
