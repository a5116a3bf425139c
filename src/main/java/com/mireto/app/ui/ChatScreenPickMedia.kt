package com.mireto.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.Media

/** Send the picked image/video. */
suspend fun sendPickedMedia(ctx: Context, uri: Uri, app: MzApp, chatId: String, text: MutableState<String>, uploading: MutableState<Boolean>) {
    try {
        // A missing MIME type becomes an empty string, so unknown types are sent as images.
        val mime = ctx.contentResolver.getType(uri) ?: ""
        if (mime.startsWith("video/")) Media.sendVideo(ctx, app.api, app.hub, chatId, uri, text.value.trim())
        else Media.sendImage(ctx, app.api, app.hub, chatId, uri, text.value.trim())
        // The caption is cleared only after a successful send, so a failed upload keeps the typed
        // text.
        text.value = ""
    } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) } catch (e: Exception) { toast(ctx, I18n.err("generic")) } finally { uploading.value = false }
}
