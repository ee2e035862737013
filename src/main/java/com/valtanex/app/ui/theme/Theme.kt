/*
 * Wraps Compose content in a MaterialTheme whose colour scheme depends on the dark-mode flag and,
 * where the platform supports it, on wallpaper-based dynamic colours. The static schemes built
 * from the Color.kt constants are used only when dynamic colour is off or unavailable. The
 * Typography from Type.kt is applied in every case.
 */
package com.valtanex.app.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80,
    tertiary = Pink80
)

private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40
)

@Composable
fun WsMyAndroidTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // 动态色彩在 Android 12+ 上可用，默认启用
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // The version check means dynamicColor alone is not enough. For example, on API 30 with
        // dynamicColor true and darkTheme true, this branch is skipped and DarkColorScheme is
        // used.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(
                context
            ) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
