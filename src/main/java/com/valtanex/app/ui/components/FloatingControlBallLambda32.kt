/*
 * Captures twenty-six values, mostly flags and () -> Unit callbacks, and passes them unchanged to
 * one function in FloatingControlBallKt each time it is invoked.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.Composer

// Restart lambda: forwards the captured arguments together with the composer and the changed flags.
class FloatingControlBallLambda32(
    val arg0: List<Any?>,
    val arg1: () -> Unit,
    val arg2: Boolean,
    val arg3: Boolean,
    val arg4: () -> Unit,
    val arg5: Boolean,
    val arg6: () -> Unit,
    val arg7: () -> Unit,
    val arg8: () -> Unit,
    val arg9: () -> Unit,
    val arg10: Boolean,
    val arg11: () -> Unit,
    val arg12: () -> Unit,
    val arg13: () -> Unit,
    val arg14: Boolean,
    val arg15: () -> Unit,
    val arg16: () -> Unit,
    val arg17: Boolean,
    val arg18: () -> Unit,
    val arg19: Boolean,
    val arg20: () -> Unit,
    val arg21: () -> Unit,
    val arg22: Long,
    val arg23: Int,
    val arg24: Int,
    val arg25: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Only p1 and p2 vary between calls; they follow the captured fields as the last two
     * arguments.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        // Order is positional: arg22 is the only Long, but the three trailing Ints arg23 to arg25
        // can be swapped without any compile error.
        FloatingControlBallKt.`$r8$lambda$1_WpS5HqexxL8RjSP7pBrMiHBBw`(
            arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9,
            arg10, arg11, arg12, arg13, arg14, arg15, arg16, arg17, arg18, arg19,
            arg20, arg21, arg22, arg23, arg24, arg25,
            p1, p2
        )
    }
}
