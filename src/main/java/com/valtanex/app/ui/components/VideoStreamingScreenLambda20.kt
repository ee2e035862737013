/*
 * Captures the list of label and icon pairs, five flags, fourteen callbacks, a modifier and four
 * stored ints. Each invocation then forwards them, with the Composer and Int it receives, to
 * videoStreamingScreen20. The object keeps no other state, so repeated invocations repeat one and
 * the same call.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * All fourteen callbacks share the type () -> Unit and all five flags are Boolean. If two of them
 * are swapped here or in the call, the code still compiles but wires the wrong handler or flag, so
 * the order must match videoStreamingScreen20 exactly.
 */
internal class VideoStreamingScreenLambda20(
    private val items: List<Pair<String, ImageVector>>,
    private val isA: Boolean,
    private val isB: Boolean,
    private val isC: Boolean,
    private val onA: () -> Unit,
    private val onB: () -> Unit,
    private val onC: () -> Unit,
    private val isD: Boolean,
    private val onD: () -> Unit,
    private val onE: () -> Unit,
    private val onF: () -> Unit,
    private val isE: Boolean,
    private val onG: () -> Unit,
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
        // The stored changed through changed3 go before the composer. Here this.changed is the
        // field, because the invoke parameter of the same name shadows it and is passed last.
        videoStreamingScreen20(
            items,
            isA,
            isB,
            isC,
            onA,
            onB,
            onC,
            isD,
            onD,
            onE,
            onF,
            isE,
            onG,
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
