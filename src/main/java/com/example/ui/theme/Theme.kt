/*
 * Picks the Material 3 color scheme and wraps the given content in MaterialTheme with it. Two
 * fixed schemes map the palette onto Material roles, one for dark and one for light mode.
 * MyApplicationTheme follows the system dark setting by default and switches to the
 * system-generated dynamic scheme only when the caller asks for it on Android 12 or later.
 * Composables inside content read the result through MaterialTheme.colorScheme.
 */
package com.example.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Roles not passed here keep darkColorScheme's defaults, so only the listed slots carry the
 * palette.
 */
private val AfrisubDarkColorScheme: ColorScheme = darkColorScheme(
    primary = AfrisubGold,
    onPrimary = Color.Black,
    primaryContainer = AfrisubOrange,
    onPrimaryContainer = Color.White,
    secondary = AfrisubGreenBright,
    onSecondary = Color.Black,
    background = AfrisubDarkBg,
    onBackground = AfrisubOnDark,
    surface = AfrisubDarkSurface,
    onSurface = AfrisubOnDark,
    surfaceVariant = AfrisubDarkSurfaceVariant,
    onSurfaceVariant = Color(0xFF94A3B8)
)

private val AfrisubLightColorScheme: ColorScheme = lightColorScheme(
    primary = AfrisubGold,
    onPrimary = Color.Black,
    primaryContainer = AfrisubOrange,
    onPrimaryContainer = Color.White,
    secondary = AfrisubGreen,
    onSecondary = Color.White,
    background = AfrisubLightBg,
    onBackground = AfrisubOnLight,
    surface = AfrisubLightSurface,
    onSurface = AfrisubOnLight,
    surfaceVariant = AfrisubLightSurfaceVariant,
    onSurfaceVariant = Color(0xFF475569)
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Both conditions must hold: with dynamicColor true on an older release this branch is
        // skipped and the fixed scheme chosen by darkTheme is used.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> AfrisubDarkColorScheme
        else -> AfrisubLightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
