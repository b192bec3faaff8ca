package com.galrilor.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

/** The settings list scrolls inside the screen: it never passes a drag up to
 *  the outer scroll, and letting go in the middle of the list does not coast the outer
 *  scroll off the top (or the bottom). */
internal object KeepScrollInside : NestedScrollConnection {
    /**
     * Claims all drag left over from user input, so none reaches the outer scroll.
     */
    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset = if (source == NestedScrollSource.UserInput) available else Offset.Zero
    /**
     * Claims all fling velocity left after release, so the outer scroll never coasts.
     */
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity = available
}
