package com.mireto.app.ui

import androidx.compose.foundation.lazy.LazyListState

/** Animate list scroll to [idx]. */
suspend fun scrollToItem(listState: LazyListState, idx: Int) {
    // Suspends until the animation ends or the calling coroutine is cancelled.
    listState.animateScrollToItem(idx)
}
