/*
 * Builds the app's Material 3 expressive theme from the TongsColors palette: a fixed light colour
 * scheme, a set of rounder corner shapes and the expressive motion scheme. The TongsTheme
 * composable wraps content and hands all three to MaterialExpressiveTheme. Its only parameter is
 * the content, so every screen under it gets the same values.
 */
package com.galrilor.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Roles not named here keep lightColorScheme's defaults. Primary and primaryContainer are both
 * ink, so the two look the same. The error roles take the attention colours, so Material's error
 * styling shows the peach warning colours.
 */
private val scheme = lightColorScheme(
    // Primary: Ink + white text.
    primary = TongsColors.ink,
    onPrimary = Color.White,
    primaryContainer = TongsColors.ink,
    onPrimaryContainer = Color.White,

    // Active state
    secondary = TongsColors.green,
    onSecondary = Color(0xFF10241A),
    secondaryContainer = TongsColors.greenContainer,
    onSecondaryContainer = TongsColors.greenDark,

    tertiary = TongsColors.red,

    // Errors
    error = TongsColors.attentionAccent,
    errorContainer = TongsColors.attention,
    onErrorContainer = TongsColors.onAttention,

    background = TongsColors.page,
    onBackground = TongsColors.ink,
    surface = TongsColors.page,
    onSurface = TongsColors.ink,
    onSurfaceVariant = TongsColors.inkMuted,
    outline = Color(0xFF8A8F9B),
    outlineVariant = TongsColors.divider,

    // Surface containers step from the page through the card shades.
    surfaceContainerLowest = TongsColors.page,
    surfaceContainerLow = TongsColors.card,
    surfaceContainer = TongsColors.card,
    surfaceContainerHigh = TongsColors.cardStrong,
    surfaceContainerHighest = TongsColors.cardStrong,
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
 * MaterialTheme lookups inside content resolve to these values. The OptIn is needed because
 * MaterialExpressiveTheme and MotionScheme.expressive are experimental APIs.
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
