package com.mireto.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.Media

import java.io.File

/** Upload and send a recorded voice message, reporting errors. */
suspend fun sendVoiceMessage(
    app: MzApp,
    chatId: String,
    file: File,
    sec: Int,
    rec: VoiceRecorder,
    ctx: Context,
    uploadingState: MutableState<Boolean>,
) {
    try {
        // rec.wave() is read before the upload starts. Exceptions other than ApiError are not
        // caught and reach the caller.
        Media.sendVoice(app.api, app.hub, chatId, file, sec, rec.wave())
    } catch (e: ApiError) {
        toast(ctx, I18n.err(e.code))
    } finally {
        // Reset in finally so the uploading flag clears even when an uncaught exception
        // propagates.
        uploadingState.value = false
    }
}
