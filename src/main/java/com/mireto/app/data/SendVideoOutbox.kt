package com.mireto.app.data

import android.content.Context
import android.net.Uri

// Queues a video in the outbox under a fresh key; the queued job compresses and uploads it via sendVideoNow.
internal suspend fun sendVideoOutbox(
    chatId: String, ctx: Context, api: Api, hub: ChatHub,
    uri: Uri, caption: String, startMs: Long, endMs: Long
) {
    // The same key names the outbox entry and the sendVideoNow job.
    val key = "s" + System.nanoTime()
    Media.outbox(key, chatId, "video", null, "") {
        Media.sendVideoNow(ctx, api, hub, chatId, uri, caption, key, startMs, endMs)
    }
}
