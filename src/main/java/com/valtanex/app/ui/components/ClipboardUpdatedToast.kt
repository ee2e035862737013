/*
 * Shows a short Android toast saying that the device clipboard has been updated.
 */
package com.valtanex.app.ui.components

import android.content.Context
import android.widget.Toast

internal fun clipboardUpdatedToast(context: Context) {
    Toast.makeText(context, "设备剪贴板已更新", Toast.LENGTH_SHORT).show()
}
