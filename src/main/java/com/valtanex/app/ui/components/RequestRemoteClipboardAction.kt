/*
 * Holds a context and two shared states so that requestRemoteClipboardContent can be passed around
 * and run later as a () -> Unit.
 */
package com.valtanex.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valtanex.app.manager.TouchEventHandler

/**
 * 请求远端最新剪贴板内容
 */
internal class RequestRemoteClipboardAction(
    private val context: Context,
    private val isConnected: MutableState<Boolean>,
    private val touchEventHandler: MutableState<TouchEventHandler?>
) : () -> Unit {
    override fun invoke() {
        requestRemoteClipboardContent(context, isConnected, touchEventHandler)
    }
}
