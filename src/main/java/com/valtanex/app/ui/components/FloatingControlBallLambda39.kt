/*
 * Keeps twenty-five values, mostly Function0 and Boolean fields interleaved, plus one Long and
 * three trailing Ints. When invoked with a Composer and an Int, it passes all of them with those
 * two to one function and returns its result as is.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.Composer

// Captures the arguments and forwards them, together with the composer and the int argument.
class FloatingControlBallLambda39(
    val `f$0`: Function0<*>,
    val `f$1`: Boolean,
    val `f$2`: Boolean,
    val `f$3`: Function0<*>,
    val `f$4`: Boolean,
    val `f$5`: Function0<*>,
    val `f$6`: Function0<*>,
    val `f$7`: Function0<*>,
    val `f$8`: Function0<*>,
    val `f$9`: Boolean,
    val `f$10`: Function0<*>,
    val `f$11`: Function0<*>,
    val `f$12`: Function0<*>,
    val `f$13`: Boolean,
    val `f$14`: Function0<*>,
    val `f$15`: Function0<*>,
    val `f$16`: Boolean,
    val `f$17`: Function0<*>,
    val `f$18`: Boolean,
    val `f$19`: Function0<*>,
    val `f$20`: Function0<*>,
    val `f$21`: Long,
    val `f$22`: Int,
    val `f$23`: Int,
    val `f$24`: Int
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changed: Int): Any? {
        // Positional order matters: f$0 to f$24, then composer, then changed; the Long f$21 sits
        // between the last Function0 field and the Ints, so it has to stay at that index.
        return `$r8$lambda$2cv6eROTXVGrcC9RhJpPbWvlTTI`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`,
            `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`,
            `f$22`, `f$23`, `f$24`, composer, changed
        )
    }
}
