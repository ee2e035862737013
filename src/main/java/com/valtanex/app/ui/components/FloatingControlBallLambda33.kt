/*
 * Holds fifteen values and, when invoked with a Composer and an Int, hands them to one function
 * and returns whatever that function returns.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.Composer

// Captures the arguments and forwards them, together with the composer and the int argument.
class FloatingControlBallLambda33(
    val `f$0`: String,
    val `f$1`: Int,
    val `f$2`: Boolean,
    val `f$3`: Boolean,
    val `f$4`: Function0<*>,
    val `f$5`: Function0<*>,
    val `f$6`: Function0<*>,
    val `f$7`: Function0<*>,
    val `f$8`: Function0<*>,
    val `f$9`: Function0<*>,
    val `f$10`: Function0<*>,
    val `f$11`: Function0<*>,
    val `f$12`: Function0<*>,
    val `f$13`: Int,
    val `f$14`: Int
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changed: Int): Any? {
        // Order is f$0 to f$14, then composer and changed; the nine Function0 fields f$4 to f$12
        // share one type, so a reorder would compile but fill the wrong slots.
        return `$r8$lambda$Y_CiwINhvokdo34aXETQQLN_Feg`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`,
            `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, composer, changed
        )
    }
}
