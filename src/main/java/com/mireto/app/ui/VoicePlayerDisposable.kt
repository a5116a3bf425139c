package com.mireto.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class VoicePlayerDisposable(private val playerState: MutableState<ExoPlayer?>) : DisposableEffectResult {
    override fun dispose() {
        // Releases whichever player the state holds when disposed; a null value is skipped.
        playerState.value?.release()
    }
}
