/*
 * Captures a String, an Int, two flags, nine callbacks and two trailing Ints, and replays them
 * unchanged into one function in FloatingControlBallKt.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.Composer

// Restart lambda: forwards the captured arguments together with the composer and the changed flags.
class FloatingControlBallLambda37(
    val arg0: String,
    val arg1: Int,
    val arg2: Boolean,
    val arg3: Boolean,
    val arg4: () -> Unit,
    val arg5: () -> Unit,
    val arg6: () -> Unit,
    val arg7: () -> Unit,
    val arg8: () -> Unit,
    val arg9: () -> Unit,
    val arg10: () -> Unit,
    val arg11: () -> Unit,
    val arg12: () -> Unit,
    val arg13: Int,
    val arg14: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * The Composer and Int arrive fresh on each call, while the fifteen captured fields stay
     * fixed.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        // The nine () -> Unit callbacks arg4 to arg12 share one type, so their order must be kept
        // by hand.
        FloatingControlBallKt.`$r8$lambda$i4824D23PN8WiTMpM3ycf9zwncE`(
            arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9,
            arg10, arg11, arg12, arg13, arg14,
            p1, p2
        )
    }
}
