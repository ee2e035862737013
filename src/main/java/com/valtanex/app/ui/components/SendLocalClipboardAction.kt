/*
 * Stores the context, the connection flag and the touch-handler holder so that
 * sendLocalClipboardContent can be triggered later through a () -> Unit object.
 */
package com.valtanex.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valtanex.app.manager.TouchEventHandler

/**
 * 发送本地剪贴板内容到远程设备
 */
internal class SendLocalClipboardAction(
    private val context: Context,
    private val isConnected: MutableState<Boolean>,
    private val touchEventHandler: MutableState<TouchEventHandler?>
) : () -> Unit {
    /**
     * Passing the MutableState holders rather than their values lets the callee see the state as
     * it is when the action runs.
     */
    override fun invoke() {
        sendLocalClipboardContent(
            context = context,
            isConnected = isConnected,
            touchEventHandler = touchEventHandler
        )
    }
}
