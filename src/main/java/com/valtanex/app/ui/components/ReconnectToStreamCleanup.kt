/*
 * Tears down the current stream session and starts a new one. It stops latency measurement,
 * disconnects the socket and frees both decoders, resets state to loading with no termination
 * reason, waits briefly, then calls the supplied connect callback.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.MutableState

import com.valtanex.app.AudioDecoder
import com.valtanex.app.decoder.H264Decoder
import com.valtanex.app.manager.TouchEventHandler
import com.valtanex.app.network.WebSocketManager

import kotlinx.coroutines.delay

internal suspend fun reconnectToStreamCleanup(
    webSocketManager: WebSocketManager,
    decoderRef: MutableState<H264Decoder?>,
    audioDecoderRef: MutableState<AudioDecoder?>,
    connectToStream: () -> Unit,
    touchEventHandlerDelegate: MutableState<TouchEventHandler?>,
    isConnectedDelegate: MutableState<Boolean>,
    isVideoReadyDelegate: MutableState<Boolean>,
    isLoadingDelegate: MutableState<Boolean>,
    streamTerminationTypeDelegate: MutableState<StreamTerminationType?>,
    streamTerminationMessageDelegate: MutableState<String?>
) {
    touchEventHandlerDelegate.value?.stopLatencyMeasurement()
    webSocketManager.disconnect()
    decoderRef.value?.release()
    audioDecoderRef.value?.dispose()

    isConnectedDelegate.value = false
    isVideoReadyDelegate.value = false
    isLoadingDelegate.value = true

    streamTerminationTypeDelegate.value = null
    streamTerminationMessageDelegate.value = ""

    // Suspends 100 ms between teardown and reconnect, so this must run in a coroutine.
    delay(100)

    connectToStream()
}
