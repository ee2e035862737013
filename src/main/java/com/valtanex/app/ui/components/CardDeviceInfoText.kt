package com.valtanex.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.valtanex.app.network.model.BitrateConfig

// Button content showing the name of a bitrate preset.
internal fun cardDeviceInfoText(
    config: BitrateConfig,
): @Composable RowScope.() -> Unit = {
    Text(
        text = config.name,
        fontSize = 13.sp
    )
}
