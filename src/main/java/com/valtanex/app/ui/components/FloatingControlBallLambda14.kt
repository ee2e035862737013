/*
 * Stores fifty-three values fixed at construction and, when invoked as a two-argument function
 * with a Composer and an Int, passes them all to one function and returns its result unchanged. No
 * field is read or changed anywhere else in this class, so the object works as a frozen argument
 * list that can be called again later.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.Composer

// Captures the arguments and forwards them, together with the composer and the int argument.
class FloatingControlBallLambda14(
    val `f$0`: String,
    val `f$1`: String,
    val `f$2`: Int,
    val `f$3`: Boolean,
    val `f$4`: Boolean,
    val `f$5`: String,
    val `f$6`: String,
    val `f$7`: List<*>,
    val `f$8`: Int,
    val `f$9`: Function1<*, *>,
    val `f$10`: Boolean,
    val `f$11`: Boolean,
    val `f$12`: Function0<*>,
    val `f$13`: Function0<*>,
    val `f$14`: Function0<*>,
    val `f$15`: Function0<*>,
    val `f$16`: Boolean,
    val `f$17`: Function0<*>,
    val `f$18`: Boolean,
    val `f$19`: Function0<*>,
    val `f$20`: Function0<*>,
    val `f$21`: Function0<*>,
    val `f$22`: Function0<*>,
    val `f$23`: Function0<*>,
    val `f$24`: Function0<*>,
    val `f$25`: Function0<*>,
    val `f$26`: Function0<*>,
    val `f$27`: Function0<*>,
    val `f$28`: Function0<*>,
    val `f$29`: Function0<*>,
    val `f$30`: Function0<*>,
    val `f$31`: Function0<*>,
    val `f$32`: List<*>,
    val `f$33`: Function1<*, *>,
    val `f$34`: List<*>,
    val `f$35`: Map<*, *>,
    val `f$36`: Int?,
    val `f$37`: Function1<*, *>,
    val `f$38`: Function2<*, *, *>,
    val `f$39`: Boolean,
    val `f$40`: Function1<*, *>,
    val `f$41`: Map<*, *>,
    val `f$42`: String,
    val `f$43`: Function1<*, *>,
    val `f$44`: Boolean,
    val `f$45`: Function0<*>,
    val `f$46`: Int,
    val `f$47`: Int,
    val `f$48`: Int,
    val `f$49`: Int,
    val `f$50`: Int,
    val `f$51`: Int,
    val `f$52`: Int
) : Function2<Composer, Int, Any?> {

    /**
     * Each call rereads the same val fields, so repeated invocations forward the same captured
     * references; only composer and changed can differ between calls.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        // Arguments go by position: f$0 through f$52 in declared order, then composer, then
        // changed, so the fields must stay aligned with the callee's parameters; neighbours such
        // as the Function0 fields f$12 to f$15 share a type, so swapping them would still compile.
        return `$r8$lambda$WCy21GyGeJI4r8YFq6GeAmq7g7g`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`,
            `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`,
            `f$22`, `f$23`, `f$24`, `f$25`, `f$26`, `f$27`, `f$28`, `f$29`, `f$30`, `f$31`, `f$32`, `f$33`, `f$34`,
            `f$35`, `f$36`, `f$37`, `f$38`, `f$39`, `f$40`, `f$41`, `f$42`, `f$43`, `f$44`, `f$45`, `f$46`, `f$47`,
            `f$48`, `f$49`, `f$50`, `f$51`, `f$52`, composer, changed
        )
    }
}
