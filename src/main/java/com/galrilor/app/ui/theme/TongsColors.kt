package com.galrilor.app.ui.theme

import androidx.compose.ui.graphics.Color

// The app's palette, referenced by name from the theme and screens.
object TongsColors {
    // Text
    val Ink = Color(0xFF1D2330)
    val InkMuted = Color(0xFF4A5060)

    // Green — active, things are working
    val Green = Color(0xFF3DDC84)
    /**
     * GreenDark is the text colour on GreenContainer in the theme's secondary container pair.
     */
    val GreenDark = Color(0xFF0B5B33)
    val GreenContainer = Color(0xFFDDF7E8)

    // Red — emphasis
    val Red = Color(0xFFFF5A4E)

    // White + shades — page, cards
    val Page = Color.White
    val Card = Color(0xFFF3F4F6)
    val CardStrong = Color(0xFFE9EBEF)
    val Divider = Color(0xFFDCDFE5)

    // Light peach — "needs a human to act", warnings
    val Attention = Color(0xFFFFD9CF)
    /**
     * The theme maps Attention, OnAttention and AttentionAccent onto Material's error roles.
     */
    val OnAttention = Color(0xFF3B0A02)
    val AttentionAccent = Color(0xFFB3261E)

    // Amber
    val Amber = Color(0xFFF2B84B)
}
