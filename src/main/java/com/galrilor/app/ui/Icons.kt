/*
 * Holds icon outlines as SVG path data, with several strings per icon when its shape needs
 * separate strokes.
 */
package com.galrilor.app.ui

/** Icon shapes as SVG path strings, one list of paths per icon. */
object Icons {
    /**
     * Each pair of arcs closes a radius-2 circle, centred at (16,7) and (8,17), which fills the
     * gaps in the lines at x 14–18 and x 6–10.
     */
    val settings = listOf("M4 7h10M18 7h2M4 17h2M10 17h10", "M14 7a2 2 0 1 0 4 0a2 2 0 1 0 -4 0", "M6 17a2 2 0 1 0 4 0a2 2 0 1 0 -4 0")
    val back = listOf("M19 12H5M11 6l-6 6 6 6")
    val bell = listOf("M6 16V11a6 6 0 0 1 12 0v5l1.5 2h-15z", "M10 20a2 2 0 0 0 4 0")
    val lock = listOf("M5 13.5a2.5 2.5 0 0 1 2.5 -2.5h9a2.5 2.5 0 0 1 2.5 2.5v4a2.5 2.5 0 0 1 -2.5 2.5h-9a2.5 2.5 0 0 1 -2.5 -2.5z", "M8 11V8a4 4 0 0 1 8 0v3")
    /**
     * A circle of radius 8.5 centred at (12,12), crossed by a diagonal from (6,6) to (18,18).
     */
    val block = listOf("M3.5 12a8.5 8.5 0 1 0 17 0a8.5 8.5 0 1 0 -17 0", "M6 6l12 12")
    val phone = listOf("M10 3h4a3 3 0 0 1 3 3v12a3 3 0 0 1 -3 3h-4a3 3 0 0 1 -3 -3v-12a3 3 0 0 1 3 -3z", "M11 17.5h2")
    val touchApp = listOf("M6.5 9a4.5 4.5 0 1 1 8.6 -1.9", "M9.5 14.5V8a1.5 1.5 0 0 1 3 0v4.5", "M12.5 12a1.5 1.5 0 0 1 3 0v1", "M15.5 12.5a1.5 1.5 0 0 1 3 0V16a5.5 5.5 0 0 1 -5.5 5.5h-1a5 5 0 0 1 -4 -2l-2.4 -3.2a1.5 1.5 0 0 1 2.3 -1.9l1.1 1.1")
    val sparkle = listOf("M11 4l1.8 5.2L18 11l-5.2 1.8L11 18l-1.8-5.2L4 11l5.2-1.8z", "M19 16v4M17 18h4")
    val battery = listOf("M4 9a2 2 0 0 1 2 -2h10a2 2 0 0 1 2 2v6a2 2 0 0 1 -2 2h-10a2 2 0 0 1 -2 -2z", "M21 10.5v3", "M8 10v4M11 10v4")
    val cross = listOf("M6 6l12 12M18 6L6 18")
    val check = listOf("M5 12.5l4.5 4.5L19 7.5")
    val chevron = listOf("M9 5l7 7-7 7")
    /**
     * The top circle has radius 3.5 at (12,9), and the lower arc spans x 5 to 19.
     */
    val person = listOf("M15.5 9a3.5 3.5 0 1 1 -7 0a3.5 3.5 0 1 1 7 0", "M5 20a7 7 0 0 1 14 0")
}
