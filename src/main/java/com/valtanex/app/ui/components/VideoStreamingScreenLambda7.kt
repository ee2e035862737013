/*
 * Captures the arguments of one videoStreamingScreen7 call and replays them on each invocation
 * with the Composer and Int it receives. It holds the same kinds of values as its sibling objects,
 * but in a different interleaving of flags and callbacks.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Flags and callbacks are mixed in an order unique to videoStreamingScreen7, and most callbacks
 * have the type () -> Unit. A shift in position still compiles while wiring the wrong action, so
 * any change here needs the same change in the call.
 */
internal class VideoStreamingScreenLambda7(
    private val items: List<Pair<String, ImageVector>>,
    private val isA: Boolean,
    private val isB: Boolean,
    private val onA: Function0<Unit>,
    private val onB: Function0<Unit>,
    private val onC: () -> Unit,
    private val isC: Boolean,
    private val onD: () -> Unit,
    private val onE: () -> Unit,
    private val onF: () -> Unit,
    private val isD: Boolean,
    private val onG: () -> Unit,
    private val isE: Boolean,
    private val onH: () -> Unit,
    private val onI: () -> Unit,
    private val onJ: () -> Unit,
    private val onK: () -> Unit,
    private val onL: () -> Unit,
    private val onM: () -> Unit,
    private val onN: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val changed3: Int,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // this.changed refers to the stored field, because the invoke parameter changed shadows
        // it. The four stored ints precede the composer and that parameter.
        videoStreamingScreen7(
            items,
            isA,
            isB,
            onA,
            onB,
            onC,
            isC,
            onD,
            onE,
            onF,
            isD,
            onG,
            isE,
            onH,
            onI,
            onJ,
            onK,
            onL,
            onM,
            onN,
            modifier,
            this.changed,
            changed1,
            changed2,
            changed3,
            composer,
            changed,
        )
    }
}
