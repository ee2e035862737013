package com.valtanex.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valtanex.app.manager.TouchEventHandler

/**
 * Passes the state holders rather than their values, so each invocation sees the current
 * connection and read-only state.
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
