package com.mireto.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** DisposableEffectResult that releases a viewer [player]. */
class ViewerPlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change.
        player.release()
    }
}
