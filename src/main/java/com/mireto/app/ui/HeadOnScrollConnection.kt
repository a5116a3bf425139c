package com.mireto.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/** The head hides while the user scrolls DOWN and comes back on a scroll up;
 *  deltas of 8px or less either way leave it as it is. Passive: it never
 *  consumes scroll. */
class HeadOnScrollConnection(private val headOn: MutableState<Boolean>) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        when {
            // A negative y means content is scrolling down, so the head hides. The 8px dead zone
            // ignores jitter.
            available.y < -8f -> headOn.value = false
            available.y > 8f -> headOn.value = true
        }
        // Returning zero leaves the whole delta to the child, so the list scrolls normally.
        return Offset.Zero
    }
}
