/*
 * Wraps a call to VideoStreamingScreenPanel.handlePreferenceAction1 as an object of type () ->
 * Unit. The object keeps the six values that call needs until the action is invoked.
 */
package com.valtanex.app.ui.components

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class PreferenceAction1(
    private val view: MutableState<*>,
    private val layoutResId: SharedPreferences,
    private val animateTo: MutableState<Boolean>,
    private val targetFormat: MutableState<Int>,
    private val targetFormat1: MutableState<String?>,
    private val targetFormat2: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Each invocation passes the same stored references in constructor order.
        return VideoStreamingScreenPanel.handlePreferenceAction1(view, layoutResId, animateTo, targetFormat, targetFormat1, targetFormat2)
    }
}
