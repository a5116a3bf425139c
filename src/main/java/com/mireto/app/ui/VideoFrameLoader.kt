package com.mireto.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.runtime.MutableState

/** [MediaMetadataRetriever] ile süreyi ve 8 küçük kareyi yükler. */
internal fun loadVideoFrames(
    context: Context,
    uri: Uri,
    durMs: MutableState<Long>,
    frames: MutableState<List<Bitmap>>,
) {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(context, uri)
        val dur = retriever.extractMetadata(
            MediaMetadataRetriever.METADATA_KEY_DURATION,
        )?.toLongOrNull() ?: 0L
        durMs.value = dur
        val thumbs = mutableListOf<Bitmap>()
        val n = 8
        for (i in 0 until n) {
            // Timestamp in microseconds, evenly spaced. Example: dur 8000 ms, i 3 gives 3,000,001
            // µs. With dur 0, every frame is requested at 1 µs.
            val t = dur * i * 1000 / n + 1              // µs
            // A frame that fails or is null is skipped, so the list can hold fewer than 8.
            val bmp = runCatching {
                retriever.getFrameAtTime(
                    t,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                )
            }.getOrNull() ?: continue
            val h = 120
            // Keeps the aspect ratio at height 120; for example, 1920×1080 becomes 213×120. The
            // guards prevent division by zero and zero width.
            val w = (bmp.width * h / bmp.height.coerceAtLeast(1)).coerceAtLeast(1)
            thumbs += Bitmap.createScaledBitmap(bmp, w, h, true)
            // Publishes a fresh copy after each frame, so thumbnails appear one by one.
            frames.value = thumbs.toList()
        }
    } catch (_: Exception) {
        // yükleme hatası yok sayılır; o ana kadar yüklenen kareler kalır
    } finally {
        runCatching { retriever.release() }
    }
}
