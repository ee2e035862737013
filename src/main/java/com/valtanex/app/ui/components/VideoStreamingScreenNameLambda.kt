/*
 * Packs a coroutine scope, a WebSocketManager, nine mutable states and two atomic references into
 * a one-argument function. This lets it be passed wherever a (String) -> Unit callback is
 * expected.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.MutableState

import com.valtanex.app.network.WebSocketManager

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

class VideoStreamingScreenNameLambda(
    val scope: CoroutineScope,
    val manager: WebSocketManager,
    val state: MutableState<*>,
    val state1: MutableState<*>,
    val reference: AtomicReference<*>,
    val reference1: AtomicReference<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val state7: MutableState<*>,
    val state8: MutableState<*>
) : (String) -> Unit {
    /**
     * Each call passes every captured value unchanged, in constructor order, to
     * VideoStreamingScreenHandlers.onNameSelected, with the received name added last.
     */
    override fun invoke(name: String) = VideoStreamingScreenHandlers.onNameSelected(
        scope, manager, state, state1, reference,
        reference1, state2, state3, state4, state5,
        state6, state7, state8, name
    )
}
