package com.mireto.app.ui

import android.content.Context

import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json

/** Send a sticker image, reporting errors. */
suspend fun sendStickerImage(app: MzApp, chatId: String, u: String, ctx: Context) {
    try {
        // Uses the stickerImg key rather than sticker; only ApiError is caught here.
        app.hub.sendExtra(chatId, json("stickerImg" to u))
    } catch (e: ApiError) {
        toast(ctx, I18n.err(e.code))
    }
}
