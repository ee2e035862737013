/*
 * Same fifteen field types in the same order as FloatingControlBallLambda33, but invoke calls a
 * different function, so equal fields in the two classes still go to different callees.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.Composer

// Captures the arguments and forwards them, together with the composer and the int argument.
class FloatingControlBallLambda46(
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
        // Fields f$0 to f$14 are passed in declared order, followed by composer and changed; any
        // field added or moved must match the callee's parameter list.
        return `$r8$lambda$i4824D23PN8WiTMpM3ycf9zwncE`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`,
            `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, composer, changed
        )
    }
}
