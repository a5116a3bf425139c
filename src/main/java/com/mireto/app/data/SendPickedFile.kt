package com.mireto.app.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import okhttp3.RequestBody

/**
 * Send one picked file: upload it through [Media.once] for [key], keep a
 * local copy under the uploaded id, send the media message and delete the
 * sealed temp file. Upload progress is written into the [Media.sending]
 * entry for [key]; a [sealed] file is uploaded as encrypted.
 */
internal suspend fun sendPickedFile(
    key: String, scope: CoroutineScope, hub: ChatHub, chatId: String, caption: String,
    sealed: Media.Sealed?, api: Api, type: String, name: String, body: SendFileBody,
    ctx: Context, cr: ContentResolver, uri: Uri,
) {
    val id = Media.once(key) {
        // A sealed file is uploaded from disk; otherwise the picked file is streamed through [body].
        val requestBody: RequestBody = if (sealed != null) Media.sealedBody(sealed) else body
        Media.upload(api, chatId, "file", type, name, 0,
            Media.counted(requestBody) { p ->
                val s = Media.sending.value[key] ?: return@counted
                Media.put(s.copy(pct = p))
            },
            sealed != null)
    }
    // Copy the picked file to its local path for the uploaded id before the
    // message is sent. Disk failure is non-fatal.
    runCatching {
        val localFile = Media.localOf(ctx, id, name)
        // An existing local copy for this id is kept and not overwritten.
        if (!localFile.exists()) {
            cr.openInputStream(uri)?.use { inp ->
                localFile.outputStream().use { out -> inp.copyTo(out) }
            }
        }
    }
    // For an unsealed file sealed is null, so no meta is passed.
    hub.sendMedia(chatId, caption, json("id" to id), key, sealed?.meta)
    // The temp file is deleted only after sendMedia returns; an exception earlier leaves it on
    // disk.
    sealed?.file?.delete()
}
