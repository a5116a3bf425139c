package com.mireto.app.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

/** Sağ (bitiş) tutamacını sürükler. */
internal suspend fun PointerInputScope.dragEndHandle(
    player: ExoPlayer,
    startFraction: MutableFloatState,
    durMs: MutableState<Long>,
    inner: Float,
    minLen: Float,
    endFraction: MutableFloatState,
) {
    // On release, the player seeks to the start, not the end.
    detectHorizontalDragGestures(
        onDragEnd = { player.seekTo((startFraction.floatValue * durMs.value).toLong()) },
    ) { change, dx ->
        change.consume()
        endFraction.floatValue =
            (endFraction.floatValue + dx / inner)
                .coerceIn((startFraction.floatValue + minLen).coerceAtMost(1f), 1f)
        // Previews 300 ms before the end; near zero this becomes negative.
        player.seekTo((endFraction.floatValue * durMs.value).toLong() - 300)
    }
}
