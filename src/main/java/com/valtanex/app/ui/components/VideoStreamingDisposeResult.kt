/*
 * Ends a video streaming session when its Compose disposable effect is disposed. It hands the
 * recovery and first-frame watchdog job references to their cancel helpers and detaches the
 * lifecycle observer. It then disconnects the socket and releases the touch handler, audio decoder
 * and surface held in shared state.
 */
package com.valtanex.app.ui.components

import android.view.Surface
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.valtanex.app.AudioDecoder
import com.valtanex.app.manager.TouchEventHandler
import com.valtanex.app.network.WebSocketManager
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicReference

private class VideoStreamingDisposeResult(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val webSocketManager: WebSocketManager,
    private val audioDecoderRef: MutableState<AudioDecoder?>,
    private val videoRecoveryJob: AtomicReference<Job?>,
    private val firstFrameWatchdogJob: AtomicReference<Job?>,
    private val touchEventHandlerDelegate: MutableState<TouchEventHandler?>,
    private val surfaceRefDelegate: MutableState<Surface?>
) : DisposableEffectResult {
    override fun dispose() {
        cancelVideoRecovery(videoRecoveryJob)
        cancelFirstFrameWatchdog(firstFrameWatchdogJob)
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Latency measurement stops before the socket disconnects, and the handler is released
        // only afterwards.
        touchEventHandlerDelegate.value?.stopLatencyMeasurement()
        webSocketManager.disconnect()
        touchEventHandlerDelegate.value?.release()
        audioDecoderRef.value?.dispose()
        surfaceRefDelegate.value?.release()
        // Clearing the state leaves later readers with null instead of a released surface.
        surfaceRefDelegate.value = null
    }
}
