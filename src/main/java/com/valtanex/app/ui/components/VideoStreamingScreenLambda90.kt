/*
 * Turns each incoming string into a handleWebSocketInput call that carries thirteen captured
 * objects. These are a coroutine scope, the WebSocketManager, nine MutableState holders and two
 * AtomicReferences. Every call receives the same instances, so whatever handleWebSocketInput
 * writes into them is visible to every other holder of those states and references.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.MutableState
import com.valtanex.app.network.WebSocketManager
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/**
 * 把傳入的字串連同擷取的 scope、WebSocketManager 與各狀態轉交 handleWebSocketInput。
 */
internal class VideoStreamingScreenLambda90(
    private val scope: CoroutineScope,
    private val webSocketManager: WebSocketManager,
    private val connectionState: MutableState<WebSocketManager.ConnectionState>,
    private val errorState: MutableState<String?>,
    private val pendingRef: AtomicReference<PendingOffer?>,
    private val queueRef: AtomicReference<ArrayDeque<PendingOffer>>,
    private val statusState: MutableState<String>,
    private val urlState: MutableState<String?>,
    private val sessionState: MutableState<String?>,
    private val deviceState: MutableState<String?>,
    private val qualityState: MutableState<String?>,
    private val logState: MutableState<String?>,
    private val retryState: MutableState<Boolean>,
) : Function1<String, Unit> {
    override operator fun invoke(text: String) {
        // Arguments go by position, with the captured values first and the incoming text last.
        handleWebSocketInput(
            scope,
            webSocketManager,
            connectionState,
            errorState,
            pendingRef,
            queueRef,
            statusState,
            urlState,
            sessionState,
            deviceState,
            qualityState,
            logState,
            retryState,
            text,
        )
    }
}
