package com.mireto.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.mireto.app.MzApp
import com.mireto.app.data.ApiError

/** Send a text message; clears the compose text and reports errors. */
suspend fun sendTextMessage(
    app: MzApp,
    chatId: String,
    t: String,
    ctx: Context,
    textState: MutableState<String>,
    sendingState: MutableState<Boolean>,
) {
    try {
        app.hub.sendText(chatId, t)
        // Cleared only after sendText returns, so a failed send keeps the draft text.
        textState.value = ""
    } catch (e: ApiError) {
        toast(ctx, I18n.err(e.code))
    } finally {
        // Runs on success, ApiError, other exceptions and cancellation alike, so the sending flag
        // never stays stuck.
        sendingState.value = false
    }
}
