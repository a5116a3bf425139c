package com.mireto.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.Media

/** Send the picked document as a file message, with the typed text as caption. */
suspend fun sendPickedDoc(ctx: Context, app: MzApp, chatId: String, uri: Uri,
                          text: MutableState<String>, uploading: MutableState<Boolean>) {
    // The uploading flag is reset in finally on success and on every error.
    try {
        Media.sendFile(ctx, app.api, app.hub, chatId, uri, text.value.trim())
        // Runs only if the upload succeeds; on any error the caption stays for another try.
        text.value = ""
    } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) } catch (e: Exception) { toast(ctx, I18n.err("generic")) } finally { uploading.value = false }
}
