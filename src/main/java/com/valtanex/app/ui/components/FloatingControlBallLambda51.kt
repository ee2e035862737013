/*
 * Captures fifty-four values: lists, strings, flags, a long run of () -> Unit callbacks, two maps,
 * a nullable Int and seven trailing Ints. It replays them unchanged into one function in
 * FloatingControlBallKt each time it is invoked. All fields are vals set once at construction, so
 * only the Composer and Int handed to invoke change between calls.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.Composer

// Restart lambda: forwards the captured arguments together with the composer and the changed flags.
class FloatingControlBallLambda51(
    val arg0: List<Any?>,
    val arg1: String,
    val arg2: String,
    val arg3: Int,
    val arg4: Boolean,
    val arg5: Boolean,
    val arg6: String,
    val arg7: String,
    val arg8: List<Any?>,
    val arg9: Int,
    val arg10: (Any?) -> Unit,
    val arg11: Boolean,
    val arg12: Boolean,
    val arg13: () -> Unit,
    val arg14: () -> Unit,
    val arg15: () -> Unit,
    val arg16: () -> Unit,
    val arg17: Boolean,
    val arg18: () -> Unit,
    val arg19: Boolean,
    val arg20: () -> Unit,
    val arg21: () -> Unit,
    val arg22: () -> Unit,
    val arg23: () -> Unit,
    val arg24: () -> Unit,
    val arg25: () -> Unit,
    val arg26: () -> Unit,
    val arg27: () -> Unit,
    val arg28: () -> Unit,
    val arg29: () -> Unit,
    val arg30: () -> Unit,
    val arg31: () -> Unit,
    val arg32: () -> Unit,
    val arg33: List<Any?>,
    val arg34: (Any?) -> Unit,
    val arg35: List<Any?>,
    val arg36: Map<Any?, Any?>,
    val arg37: Int?,
    val arg38: (Any?) -> Unit,
    val arg39: (Any?, Any?) -> Unit,
    val arg40: Boolean,
    val arg41: (Any?) -> Unit,
    val arg42: Map<Any?, Any?>,
    val arg43: String,
    val arg44: (Any?) -> Unit,
    val arg45: Boolean,
    val arg46: () -> Unit,
    val arg47: Int,
    val arg48: Int,
    val arg49: Int,
    val arg50: Int,
    val arg51: Int,
    val arg52: Int,
    val arg53: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * The two call-time values follow the fifty-four captured fields, making them the target's
     * last two parameters.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        // Matching is purely positional. arg20 to arg32 are thirteen consecutive () -> Unit
        // callbacks and arg47 to arg53 are seven Ints, so a reordered field in either run compiles
        // cleanly but hands a callback or number to the wrong parameter. arg37 is passed through
        // even when null.
        FloatingControlBallKt.`$r8$lambda$TClMceHQf71dQ0kbkjXfwkMnInY`(
            arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9,
            arg10, arg11, arg12, arg13, arg14, arg15, arg16, arg17, arg18, arg19,
            arg20, arg21, arg22, arg23, arg24, arg25, arg26, arg27, arg28, arg29,
            arg30, arg31, arg32, arg33, arg34, arg35, arg36, arg37, arg38, arg39,
            arg40, arg41, arg42, arg43, arg44, arg45, arg46, arg47, arg48, arg49,
            arg50, arg51, arg52, arg53,
            p1, p2
        )
    }
}
