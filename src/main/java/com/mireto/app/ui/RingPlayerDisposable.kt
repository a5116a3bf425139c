/*
 * Releases the MediaPlayer held in the shared state when the Compose effect is disposed; a null
 * state does nothing.
 */
package com.mireto.app.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class RingPlayerDisposable(private val playerState: MutableState<MediaPlayer?>) :
    DisposableEffectResult {
    override fun dispose() {
        playerState.value?.release()
    }
}
