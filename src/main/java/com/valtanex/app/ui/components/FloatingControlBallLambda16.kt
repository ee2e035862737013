/*
 * Holds fifty values captured when a composable call is set up, and replays that call later by
 * handing them, unchanged, to one function in FloatingControlBallKt. Every field is a val fixed at
 * construction, so repeated invocations reuse the same captured values. Only the Composer and the
 * Int given to invoke differ from call to call.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.valtanex.app.manager.TouchEventHandler

// Restart lambda: forwards the captured arguments together with the composer and the changed flags.
class FloatingControlBallLambda16(
    val arg0: List<Any?>,
    val arg1: TouchEventHandler,
    val arg2: String,
    val arg3: String,
    val arg4: Boolean,
    val arg5: Modifier,
    val arg6: () -> Unit,
    val arg7: () -> Unit,
    val arg8: () -> Unit,
    val arg9: () -> Unit,
    val arg10: (Any?) -> Unit,
    val arg11: (Any?) -> Unit,
    val arg12: String,
    val arg13: String,
    val arg14: List<Any?>,
    val arg15: Int,
    val arg16: (Any?) -> Unit,
    val arg17: Float,
    val arg18: Boolean,
    val arg19: Boolean,
    val arg20: () -> Unit,
    val arg21: () -> Unit,
    val arg22: () -> Unit,
    val arg23: () -> Unit,
    val arg24: Boolean,
    val arg25: () -> Unit,
    val arg26: Boolean,
    val arg27: () -> Unit,
    val arg28: List<Any?>,
    val arg29: (Any?) -> Unit,
    val arg30: List<Any?>,
    val arg31: Map<Any?, Any?>,
    val arg32: Int?,
    val arg33: (Any?) -> Unit,
    val arg34: Int,
    val arg35: (Any?, Any?) -> Unit,
    val arg36: Boolean,
    val arg37: (Any?) -> Unit,
    val arg38: Map<Any?, Any?>,
    val arg39: String,
    val arg40: (Any?) -> Unit,
    val arg41: Boolean,
    val arg42: () -> Unit,
    val arg43: Int,
    val arg44: Int,
    val arg45: Int,
    val arg46: Int,
    val arg47: Int,
    val arg48: Int,
    val arg49: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * p1 and p2 are appended after all fifty fields, so the target's last two parameters must take
     * the Composer and the Int.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        // Arguments are matched only by position, so the field order must equal the target's
        // parameter order. Swapping two fields of the same type would still compile but send
        // values to the wrong parameters. Examples are the seven trailing Ints arg43 to arg49 or
        // the many () -> Unit callbacks.
        FloatingControlBallKt.`$r8$lambda$wliqzmDe8LuHWefb5HduBmuqXWw`(
            arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9,
            arg10, arg11, arg12, arg13, arg14, arg15, arg16, arg17, arg18, arg19,
            arg20, arg21, arg22, arg23, arg24, arg25, arg26, arg27, arg28, arg29,
            arg30, arg31, arg32, arg33, arg34, arg35, arg36, arg37, arg38, arg39,
            arg40, arg41, arg42, arg43, arg44, arg45, arg46, arg47, arg48, arg49,
            p1, p2
        )
    }
}
