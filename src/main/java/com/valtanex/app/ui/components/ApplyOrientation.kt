/*
 * Forces the hosting activity's screen into landscape or portrait.
 */
package com.valtanex.app.ui.components

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo

internal fun applyOrientation(context: Context, isLandscape: Boolean) {
    // Non-Activity contexts yield null here, so the request is skipped.
    val activity = context as? Activity
    activity?.requestedOrientation =
        if (isLandscape) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
}
