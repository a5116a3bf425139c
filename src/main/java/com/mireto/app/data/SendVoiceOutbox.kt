package com.mireto.app.data

import com.mireto.app.MzApp
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

// Queues a recorded voice message in the outbox, sealing it first when the chat supports end-to-end encryption.
internal suspend fun sendVoiceOutbox(
    file: File, api: Api, chatId: String, seconds: Int, wave: String,
    hub: ChatHub
) {
        val key = "s" + System.nanoTime()
        // The whole recording is held in memory, so deleting the file early is fine; bytes serve
        // the upload and local copy.
        val bytes = file.readBytes(); file.delete()
        // Null when the chat cannot seal, so the raw bytes upload instead.
        val sealed = E2E.canSeal(api, chatId)?.let { Media.seal(MzApp.app, key, bytes.inputStream(),
            json("n" to "voice.m4a", "y" to "audio/mp4", "d" to seconds,
                "w" to wave.ifEmpty { null }, "kind" to "voice")) }
        // Uploads once per key (reporting progress), keeps a local copy, then posts the message.
        val job: suspend () -> Unit = {
            val id = Media.once(key) { Media.upload(api, chatId, "voice", "audio/mp4", "voice.m4a",
                seconds, Media.counted(sealed?.let(Media::sealedBody)
                    ?: bytes.toRequestBody("audio/mp4".toMediaType())) { pct ->
                    Media.sending.value[key]?.let { Media.put(it.copy(pct = pct)) } }, sealed != null) }
            runCatching { Media.localOf(MzApp.app, id, "voice.m4a").writeBytes(bytes) }
            hub.sendMedia(chatId, "", json("id" to id, "wave" to wave), key, sealed?.meta)
            sealed?.file?.delete()
        }
        // Preview text, e.g. 75 seconds gives "🎤 1:15".
        Media.outbox(key, chatId, "voice", null, "🎤 ${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}", job)
}
