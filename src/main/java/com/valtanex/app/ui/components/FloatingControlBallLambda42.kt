/*
 * Captures nineteen values, including a Modifier, two maps and a nullable Int, and passes them
 * unchanged to one function in FloatingControlBallKt whenever it is invoked.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Restart lambda: forwards the captured arguments together with the composer and the changed flags.
class FloatingControlBallLambda42(
    val arg0: Boolean,
    val arg1: List<Any?>,
    val arg2: String,
    val arg3: (Any?) -> Unit,
    val arg4: Long,
    val arg5: Modifier,
    val arg6: List<Any?>,
    val arg7: Map<Any?, Any?>,
    val arg8: Int?,
    val arg9: (Any?) -> Unit,
    val arg10: (Any?, Any?) -> Unit,
    val arg11: Boolean,
    val arg12: (Any?) -> Unit,
    val arg13: Map<Any?, Any?>,
    val arg14: String,
    val arg15: (Any?) -> Unit,
    val arg16: Int,
    val arg17: Int,
    val arg18: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * p1 and p2 come after all nineteen captured fields, so the target must take them as its final
     * parameters.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        // arg8 is forwarded even when null, with no default substituted here; the trailing Ints
        // arg16 to arg18 are matched only by position.
        FloatingControlBallKt.`$r8$lambda$Fr0MXoiW2fSa9t8QIcL9i8qzOl4`(
            arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9,
            arg10, arg11, arg12, arg13, arg14, arg15, arg16, arg17, arg18,
            p1, p2
        )
    }
}
