/*
 * Wraps six captured values as a no-argument function, so a caller can pass it as a callback.
 * Invoking it forwards them unchanged, in the same order, to
 * VideoStreamingScreenActions.runLambda1.
 */
package com.valtanex.app.ui.components

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/* synthetic lambda from call-site */
class VideoStreamingScreenLambda1(
    val state: MutableState<*>,
    val preferences: SharedPreferences,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override operator fun invoke() = VideoStreamingScreenActions.runLambda1(state, preferences, state1, state2, state3, state4)
}
