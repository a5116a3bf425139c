package com.mireto.app.ui

import android.content.Context

import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json

/** Send a sticker by id, reporting errors. */
suspend fun sendStickerId(app: MzApp, chatId: String, stickerId: String, ctx: Context) {
    try {
        // Only ApiError is shown as a toast; other exceptions reach the caller, and no busy flag
        // is reset.
        app.hub.sendExtra(chatId, json("sticker" to stickerId))
    } catch (e: ApiError) {
        toast(ctx, I18n.err(e.code))
    }
}
