/*
 * Describes an assistant by its name, display color, origin and URL.
 */
package com.galrilor.app.ui

import androidx.compose.ui.graphics.Color

internal data class KnownAssistant(val name: String, val color: Color, val origin: String, val url: String)
