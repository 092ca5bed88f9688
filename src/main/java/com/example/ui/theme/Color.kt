/*
 * Holds the app's fixed palette as Compose colors: accent colors plus background, surface and
 * content colors for dark and light mode, which the theme's color schemes map onto Material roles.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val AfrisubGold = Color(0xFFEBAC24) // Gold
val AfrisubOrange = Color(0xFFFF8C00) // Orange
val AfrisubGreen = Color(0xFF0B7A38) // Dark green
val AfrisubGreenBright = Color(0xFF0E9F4F) // Bright green

val AfrisubDarkBg = Color(0xFF020617)
val AfrisubDarkSurface = Color(0xFF0F172A)
val AfrisubDarkSurfaceVariant = Color(0xFF1E293B)
val AfrisubOnDark = Color(0xFFF8FAFC)

val AfrisubLightBg = Color(0xFFF4F7FB)
val AfrisubLightSurface = Color(0xFFFFFFFF)
val AfrisubLightSurfaceVariant = Color(0xFFE2E8F0)
val AfrisubOnLight = Color(0xFF0F172A)
