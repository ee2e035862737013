/*
 * Captures the arguments of one videoStreamingScreen2 call and replays them on each invocation
 * with the Composer and Int it receives. The object can therefore be passed wherever a Function2
 * of Composer and Int is expected.
 */
package com.valtanex.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Fields are forwarded by position. subtitle and options are nullable and reach
 * videoStreamingScreen2 without any check here.
 */
internal class VideoStreamingScreenLambda2(
    private val title: String,
    private val isActive: Boolean,
    private val index: Int,
    private val subtitle: String?,
    private val options: Map<String, Boolean>?,
    private val content: Function2<Composer, Int, Unit>,
    private val tag: String,
    private val items: List<String>,
    private val isLive: Boolean,
    private val isMuted: Boolean,
    private val onStart: Function0<Unit>,
    private val onStop: Function0<Unit>,
    private val onRetry: Function0<Unit>,
    private val onSelect: Function1<Int, Unit>,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // this.changed is the stored field, because the changed parameter shadows it. The
        // parameter itself is passed last, after the composer.
        videoStreamingScreen2(
            title,
            isActive,
            index,
            subtitle,
            options,
            content,
            tag,
            items,
            isLive,
            isMuted,
            onStart,
            onStop,
            onRetry,
            onSelect,
            modifier,
            this.changed,
            changed1,
            changed2,
            composer,
            changed,
        )
    }
}
