/*
 * Offers two ways to run showRemoteKeyboard later with the same five arguments: a class
 * implementing () -> Unit, and a private function that returns a lambda. Both hold the
 * MutableState holders, not their values, so the keyboard call sees the connection, read-only and
 * view state current at invocation.
 */
package com.valtanex.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valtanex.app.manager.TouchEventHandler

/**
 * 显示远程键盘
 */
internal class ShowRemoteKeyboardAction(
    private val context: Context,
    private val isConnected: MutableState<Boolean>,
    private val currentReadOnlyMode: MutableState<Boolean>,
    private val touchEventHandler: MutableState<TouchEventHandler?>,
    private val remoteTextInputView: MutableState<RemoteTextInputView?>
) : () -> Unit {
    override fun invoke() {
        showRemoteKeyboard(
            context = context,
            isConnected = isConnected,
            currentReadOnlyMode = currentReadOnlyMode,
            touchEventHandler = touchEventHandler,
            remoteTextInputView = remoteTextInputView
        )
    }
}

/**
 * Builds a closure with the same effect as ShowRemoteKeyboardAction, but passes the arguments by
 * position rather than by name.
 */
private fun showRemoteKeyboardAction(
    context: Context,
    isConnected: MutableState<Boolean>,
    currentReadOnlyMode: MutableState<Boolean>,
    touchEventHandler: MutableState<TouchEventHandler?>,
    remoteTextInputView: MutableState<RemoteTextInputView?>
): () -> Unit = {
        showRemoteKeyboard(context, isConnected, currentReadOnlyMode, touchEventHandler, remoteTextInputView)
    }
