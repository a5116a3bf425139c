package com.mireto.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class RecorderDisposable(private val rec: VoiceRecorder, private val recording: MutableState<Boolean>) : DisposableEffectResult {
    /**
     * Leaving mid-recording cancels it; a recorder not recording is left untouched.
     */
    override fun dispose() { if (recording.value) rec.cancel() }
}
