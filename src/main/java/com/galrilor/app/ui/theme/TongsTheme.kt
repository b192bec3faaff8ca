package com.galrilor.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * TongsTheme always applies this light scheme, whatever the system dark mode setting. The
 * containers map in pairs: Low and default are both Card, and High and Highest are both
 * CardStrong.
 */
private val scheme = lightColorScheme(
    // Primary: Ink + white text.
    primary = TongsColors.Ink,
    onPrimary = Color.White,
    primaryContainer = TongsColors.Ink,
    onPrimaryContainer = Color.White,

    // Active state
    secondary = TongsColors.Green,
    onSecondary = Color(0xFF10241A),
    secondaryContainer = TongsColors.GreenContainer,
    onSecondaryContainer = TongsColors.GreenDark,

    tertiary = TongsColors.Red,

    // Errors
    error = TongsColors.AttentionAccent,
    errorContainer = TongsColors.Attention,
    onErrorContainer = TongsColors.OnAttention,

    background = TongsColors.Page,
    onBackground = TongsColors.Ink,
    surface = TongsColors.Page,
    onSurface = TongsColors.Ink,
    onSurfaceVariant = TongsColors.InkMuted,
    outline = Color(0xFF8A8F9B),
    outlineVariant = TongsColors.Divider,

    // Surface containers step from the page through the card shades.
    surfaceContainerLowest = TongsColors.Page,
    surfaceContainerLow = TongsColors.Card,
    surfaceContainer = TongsColors.Card,
    surfaceContainerHigh = TongsColors.CardStrong,
    surfaceContainerHighest = TongsColors.CardStrong,
)

// Rounder than Material's defaults.
private val shapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(16.dp),
    medium = RoundedCornerShape(24.dp),
    large = RoundedCornerShape(32.dp),
    extraLarge = RoundedCornerShape(48.dp),
)

/**
 * Descendants read these colours, the rounder shapes and the expressive motion through
 * MaterialTheme, so screens should use theme roles rather than raw TongsColors.
 */
@Composable
fun TongsTheme(content: @Composable () -> Unit) {
    // Expressive theme with the expressive motion scheme.
    @OptIn(ExperimentalMaterial3ExpressiveApi::class)
    MaterialExpressiveTheme(
        colorScheme = scheme,
        motionScheme = MotionScheme.expressive(),
        shapes = shapes,
        content = content,
    )
}
