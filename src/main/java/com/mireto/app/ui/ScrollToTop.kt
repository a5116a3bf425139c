package com.mireto.app.ui

import androidx.compose.foundation.lazy.LazyListState

/** Scroll list to top (item 0). */
suspend fun scrollToTop(listState: LazyListState) {
    // Same as scrollToItem with index 0; suspends until the animation finishes.
    listState.animateScrollToItem(0)
}
