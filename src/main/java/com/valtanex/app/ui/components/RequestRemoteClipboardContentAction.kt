/*
 * Wraps requestRemoteClipboardContent in a no-argument lambda that captures the context and both
 * state holders, so the request runs only when the lambda is invoked.
 */
package com.valtanex.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valtanex.app.manager.TouchEventHandler

private fun requestRemoteClipboardContentAction(
    context: Context,
    isConnected: MutableState<Boolean>,
    touchEventHandler: MutableState<TouchEventHandler?>
): () -> Unit = { requestRemoteClipboardContent(context, isConnected, touchEventHandler) }
