/*
 * Wraps sendLocalClipboardContent in a no-argument lambda that captures the context and both state
 * holders, so sending happens only when the lambda is invoked.
 */
package com.valtanex.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valtanex.app.manager.TouchEventHandler

private fun sendLocalClipboardContentAction(
    context: Context,
    isConnected: MutableState<Boolean>,
    touchEventHandler: MutableState<TouchEventHandler?>
): () -> Unit = { sendLocalClipboardContent(context, isConnected, touchEventHandler) }
