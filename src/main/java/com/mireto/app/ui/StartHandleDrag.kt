package com.mireto.app.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

/** Sol (başlangıç) tutamacını sürükler. */
internal suspend fun PointerInputScope.dragStartHandle(
    player: ExoPlayer,
    startFraction: MutableFloatState,
    durMs: MutableState<Long>,
    inner: Float,
    minLen: Float,
    endFraction: MutableFloatState,
) {
    // On release, the player seeks back to the start position.
    detectHorizontalDragGestures(
        onDragEnd = { player.seekTo((startFraction.floatValue * durMs.value).toLong()) },
    ) { change, dx ->
        change.consume()
        // Converts pixels to a fraction of inner. The clamp keeps start at least minLen before
        // end. The 0 floor keeps the range valid when end is below minLen.
        startFraction.floatValue =
            (startFraction.floatValue + dx / inner)
                .coerceIn(0f, (endFraction.floatValue - minLen).coerceAtLeast(0f))
        player.seekTo((startFraction.floatValue * durMs.value).toLong())
    }
}
