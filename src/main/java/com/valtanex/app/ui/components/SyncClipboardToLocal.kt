/*
 * Forwards clipboard text, which may be null, to syncRemoteClipboardToLocal.
 */
package com.valtanex.app.ui.components

import android.content.Context

fun syncClipboardToLocal(clipboardText: String?, context: Context) {
    // The callee takes its arguments in the reverse order.
    syncRemoteClipboardToLocal(context, clipboardText)
}
