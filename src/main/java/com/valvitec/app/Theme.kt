/*
 * Defines one fixed dark palette as top-level colors, maps them onto Material 3 color roles and a
 * text style set, and wraps content in MaterialTheme with both. Code can read the colors directly
 * or through MaterialTheme.
 */
package com.valvitec.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * ARGB hex values; the 0xFF prefix makes each color fully opaque.
 */
val Accent = Color(0xFF5B8CFF)
val Accent2 = Color(0xFF8A6CFF)
val Canvas = Color(0xFF0A0C10)
val Surface1 = Color(0xFF12161F)
val Surface2 = Color(0xFF0E1219)
val Line = Color(0xFF1E2632)
val TextHi = Color(0xFFE8EDF4)
val TextMut = Color(0xFF8B98A9)
val Ok = Color(0xFF3FB950)
val Warn = Color(0xFFD8A657)
val Err = Color(0xFFFF6B6B)

/**
 * Roles not set here keep the defaults of darkColorScheme.
 */
private val ValviTecColors = darkColorScheme(
    primary = Accent,
    onPrimary = Color.White,
    secondary = Accent2,
    background = Canvas,
    onBackground = TextHi,
    surface = Surface1,
    onSurface = TextHi,
    surfaceVariant = Surface2,
    onSurfaceVariant = TextMut,
    error = Err,
    outline = Line,
)

/**
 * Styles not listed keep Typography defaults; the body styles set their own text color.
 */
private val ValviTecType = Typography(
    titleLarge = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.2.sp),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
    bodyMedium = TextStyle(fontSize = 14.sp, color = TextHi),
    bodySmall = TextStyle(fontSize = 12.5.sp, lineHeight = 18.sp, color = TextMut),
    labelLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
)

/** Always-dark: the whole app is one dark palette. */
@Composable
fun ValviTecTheme(content: @Composable () -> Unit) {
    // Composables inside content read these through MaterialTheme.colorScheme and
    // MaterialTheme.typography.
    MaterialTheme(colorScheme = ValviTecColors, typography = ValviTecType, content = content)
}
