package com.mireto.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.Media

/** Send the photo taken with the camera, with the typed text as caption. */
suspend fun sendTakenPic(ctx: Context, app: MzApp, chatId: String, u: Uri,
                         text: MutableState<String>, uploading: MutableState<Boolean>) {
    // Only ApiError is turned into a toast here; other exceptions propagate, though finally still
    // clears uploading.
    try {
        Media.sendImage(ctx, app.api, app.hub, chatId, u, text.value.trim())
        text.value = ""
    } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) } finally { uploading.value = false }
}
