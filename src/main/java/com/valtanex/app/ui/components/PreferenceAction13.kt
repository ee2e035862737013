/*
 * Wraps VideoStreamingScreenPanel.handlePreferenceAction13 as a () -> Unit object. Unlike the two
 * similar wrappers, targetFormat1 here holds a non-null String.
 */
package com.valtanex.app.ui.components

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class PreferenceAction13(
    private val view: MutableState<*>,
    private val layoutResId: SharedPreferences,
    private val animateTo: MutableState<Boolean>,
    private val targetFormat: MutableState<Int>,
    private val targetFormat1: MutableState<String>,
    private val targetFormat2: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Each time the action runs, the arguments are forwarded in constructor order.
        return VideoStreamingScreenPanel.handlePreferenceAction13(view, layoutResId, animateTo, targetFormat, targetFormat1, targetFormat2)
    }
}
