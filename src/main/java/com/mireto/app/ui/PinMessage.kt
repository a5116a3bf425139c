package com.mireto.app.ui

import android.content.Context
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.Message

suspend fun pinMessage(
    app: MzApp,
    chatId: String,
    alreadyPinned: Boolean,
    message: Message,
    ctx: Context,
) {
    try {
        // alreadyPinned picks both the id sent (empty or message.id) and the toast key.
        app.hub.pin(chatId, if (alreadyPinned) "" else message.id)
        val key = if (alreadyPinned) "pin_gone" else "pin_done"
        toast(ctx, "📌 " + T(key))
    } catch (e: ApiError) {
        toast(ctx, I18n.err(e.code))
    }
}
