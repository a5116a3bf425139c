package com.mireto.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** DisposableEffect sonlandığında ExoPlayer'ı serbest bırakır. */
class PlayerReleaser(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition; the player is unusable afterward.
     */
    override fun dispose() = player.release()
}
