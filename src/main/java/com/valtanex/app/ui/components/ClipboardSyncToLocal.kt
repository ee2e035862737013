/*
 * Passes the given clipboard text and context unchanged to syncRemoteClipboardToLocal.
 */
package com.valtanex.app.ui.components

import android.content.Context

internal fun clipboardSyncToLocal(
    clipboardText: String,
    context: Context
) {
    syncRemoteClipboardToLocal(
        context = context,
        text = clipboardText
    )
}
