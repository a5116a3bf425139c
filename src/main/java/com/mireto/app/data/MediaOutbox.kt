package com.mireto.app.data

/**
 * Bungkus unggah di kotak keluar. Thumb diambil dari `now` saat dijalankan.
 */
internal suspend fun outboxJob(
    key: String,
    chatId: String,
    kind: String,
    now: Media.Sending,
    label: String,
    send: suspend () -> Unit,
) {
    // `now.thumb` is read once, at this call.
    Media.outbox(key, chatId, kind, now.thumb, label, send)
}
