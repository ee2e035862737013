/*
 * Two suspend helpers each wait 100 ms before reconnecting. One only delays and then invokes a
 * callback. The other first tears down the connection, decoders and stream flags, then calls
 * connectToStream.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.MutableState
import com.valtanex.app.AudioDecoder
import com.valtanex.app.decoder.H264Decoder
import com.valtanex.app.manager.TouchEventHandler
import com.valtanex.app.network.WebSocketManager
import kotlinx.coroutines.delay

/**
 * Does no teardown itself; after the pause it simply runs the callback on the calling coroutine.
 */
private suspend fun reconnectAfterDelay(reconnectAfterInactivity: () -> Unit) {
    kotlinx.coroutines.delay(100)
    reconnectAfterInactivity()
}

/**
 * Tear down the current connection, decoders and stream state, then
 * reconnect after a short delay.
 */
private suspend fun reconnectAfterDelay(
    webSocketManager: WebSocketManager,
    decoderRef: MutableState<H264Decoder?>,
    audioDecoderRef: MutableState<AudioDecoder?>,
    connectToStream: () -> Unit,
    touchEventHandlerDelegate: MutableState<TouchEventHandler?>,
    isConnected: MutableState<Boolean>,
    isVideoReady: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    streamTerminationType: MutableState<StreamTerminationType?>,
    streamTerminationMessage: MutableState<String>
) {
    // The ?. calls skip a handler or decoder that is null, so teardown also runs when the stream
    // never created them.
    touchEventHandlerDelegate.value?.stopLatencyMeasurement()
    webSocketManager.disconnect()
    decoderRef.value?.release()
    audioDecoderRef.value?.dispose()
    isConnected.value = false
    isVideoReady.value = false
    isLoading.value = true
    streamTerminationType.value = null
    // The state holds a non-null String, so it is cleared to "" rather than null, unlike the
    // terminate helpers.
    streamTerminationMessage.value = ""
    // delay is cancellable, so cancelling the calling coroutine here skips connectToStream.
    delay(100)
    connectToStream()
}
