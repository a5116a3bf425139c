package com.mireto.app.ui

import com.mireto.app.MzApp
import com.mireto.app.data.Message

suspend fun reactToMessage(
    app: MzApp,
    chatId: String,
    message: Message,
    emoji: String,
) {
    // Any failure, not only ApiError, is dropped without feedback.
    runCatching { app.hub.react(chatId, message.id, emoji) }
}
