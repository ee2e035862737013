/*
 * Holds one fixed set of screen arguments in an object invoked with a Composer and an Int. Each
 * invocation passes those captured values to videoStreamingScreen15, so the same call can run
 * again unchanged.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.valtanex.app.network.model.BitrateConfig

/**
 * Fields follow the exact order of videoStreamingScreen15's parameters, because the call passes
 * them by position.
 */
internal class VideoStreamingScreenLambda15(
    private val name: String,
    private val count: Int,
    private val label: String,
    private val options: Map<String, Boolean>,
    private val content: Function2<Composer, Int, Unit>,
    private val title: String,
    private val items: List<BitrateConfig>,
    private val isEnabled: Boolean,
    private val isSelected: Boolean,
    private val onClick: Function0<Unit>,
    private val onLongClick: Function0<Unit>,
    private val onChange: Function1<Int, Unit>,
    private val isChecked: Boolean,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Because the invoke parameter changed shadows the field, the field is written as
        // this.changed. The stored changed, changed1 and changed2 come before the composer, and
        // the changed passed to invoke comes last.
        videoStreamingScreen15(
            name,
            count,
            label,
            options,
            content,
            title,
            items,
            isEnabled,
            isSelected,
            onClick,
            onLongClick,
            onChange,
            isChecked,
            modifier,
            this.changed,
            changed1,
            changed2,
            composer,
            changed,
        )
    }
}
