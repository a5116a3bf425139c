package com.mireto.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Runs the media viewer's gesture handling for each pointer gesture; may call
 *  [onClose] or [go] and updates the shared [zoomed] / [dragY] / [dragX] state. */
private suspend fun PointerInputScope.awaitViewerGestures(
    farY: Float,
    onClose: () -> Unit,
    farX: Float,
    go: (Int) -> Unit,
    rtl: Boolean,
    zoomed: MutableState<Boolean>,
    dragY: MutableFloatState,
    dragX: MutableFloatState,
) {
    // viewerGesture runs afresh for each new gesture, while zoom and drag offsets persist in the
    // shared state between gestures.
    awaitEachGesture {
        viewerGesture(farY, onClose, farX, go, rtl, zoomed, dragY, dragX)
    }
}
