/*
 * Packs a coroutine scope, a WebSocketManager, nine Compose states and two atomic references into
 * a named (String) -> Unit, so the whole set can be handed around as one callback. The holders are
 * star-projected, so holders of any value type fit.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.MutableState

import com.valtanex.app.network.WebSocketManager

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

class VideoStreamingScreenLambda3(
    val scope: CoroutineScope,
    val manager: WebSocketManager,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val firstReference: AtomicReference<*>,
    val secondReference: AtomicReference<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val seventhState: MutableState<*>,
    val eighthState: MutableState<*>,
    val ninthState: MutableState<*>,
) : (String) -> Unit {
    /**
     * Each call passes every constructor value unchanged and in declaration order to
     * VideoStreamingScreen12Lambda.onEvent, with the incoming string as the last argument.
     */
    override fun invoke(value: String) {
        VideoStreamingScreen12Lambda.onEvent(
            scope,
            manager,
            firstState,
            secondState,
            firstReference,
            secondReference,
            thirdState,
            fourthState,
            fifthState,
            sixthState,
            seventhState,
            eighthState,
            ninthState,
            value,
        )
    }
}
