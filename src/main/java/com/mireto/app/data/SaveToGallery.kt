package com.mireto.app.data

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Save a file that lives in the app cache into the shared public gallery
 * so it can be found by any gallery app. On Android 10 and newer this goes
 * through `MediaStore`; older versions are handled by [saveToGalleryBelowQ]
 * on the main dispatcher.
 *
 * Returns true on success; caller decides what to tell the user.
 * Runs the I/O on Dispatchers.IO.
 */
suspend fun saveToGallery(ctx: Context, src: File, video: Boolean): Boolean = withContext(Dispatchers.IO) {
    // Choose the filename and mime type based on the content.
    val mime: String
    val name: String
    if (video) {
        mime = "video/mp4"
        name = "Mireto_${System.currentTimeMillis()}.mp4"
    } else {
        mime = "image/jpeg"
        name = "Mireto_${System.currentTimeMillis()}.jpg"
    }

    // IS_PENDING and RELATIVE_PATH exist only from Android 10 (Q) on, so older versions take the
    // other branch.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) runCatching {
        val resolver = ctx.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                if (video) "${Environment.DIRECTORY_MOVIES}/Mireto"
                else "${Environment.DIRECTORY_PICTURES}/Mireto",
            )
            // While IS_PENDING is 1 the new entry stays hidden from other apps; the update near
            // the end clears it once the copy is complete.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // Scoped storage: writes go to a collection, not a raw path.
        val collection = if (video) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                         else MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // insert returns null when the provider will not create the row; that is reported as
        // false.
        val uri = resolver.insert(collection, values) ?: return@runCatching false
        resolver.openOutputStream(uri)?.use { out ->
            src.inputStream().use { it.copyTo(out) }
        } ?: return@runCatching false
        // Flip the pending flag so the gallery indexer picks up the file.
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        true
    }.getOrDefault(false) else withContext(Dispatchers.Main) {
        saveToGalleryBelowQ(ctx, src, mime)
    }
}
