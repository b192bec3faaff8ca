package com.galrilor.app.ui.theme

import androidx.compose.ui.graphics.Color

// The app's palette, referenced by name from the theme and screens.
object TongsColors {
    // Text
    val ink = Color(0xFF1D2330)
    val inkMuted = Color(0xFF4A5060)

    // Green — active, things are working
    val green = Color(0xFF3DDC84)
    /**
     * greenDark is the text colour on greenContainer in the theme's secondary container pair.
     */
    val greenDark = Color(0xFF0B5B33)
    val greenContainer = Color(0xFFDDF7E8)

    // Red — emphasis
    val red = Color(0xFFFF5A4E)

    // White + shades — page, cards
    val page = Color.White
    val card = Color(0xFFF3F4F6)
    val cardStrong = Color(0xFFE9EBEF)
    val divider = Color(0xFFDCDFE5)

    // Light peach — "needs a human to act", warnings
    val attention = Color(0xFFFFD9CF)
    /**
     * The theme maps attention, onAttention and attentionAccent onto Material's error roles.
     */
    val onAttention = Color(0xFF3B0A02)
    val attentionAccent = Color(0xFFB3261E)

    // Amber
    val amber = Color(0xFFF2B84B)
}
