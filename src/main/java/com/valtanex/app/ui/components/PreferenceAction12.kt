/*
 * Wraps VideoStreamingScreenPanel.handlePreferenceAction12 as a () -> Unit object. The object
 * keeps its six arguments until it is invoked.
 */
package com.valtanex.app.ui.components

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class PreferenceAction12(
    private val view: MutableState<*>,
    private val layoutResId: SharedPreferences,
    private val animateTo: MutableState<Boolean>,
    private val targetFormat: MutableState<Int>,
    private val targetFormat1: MutableState<String?>,
    private val targetFormat2: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // On every call the held references go to the handler unchanged, in constructor order.
        return VideoStreamingScreenPanel.handlePreferenceAction12(view, layoutResId, animateTo, targetFormat, targetFormat1, targetFormat2)
    }
}
