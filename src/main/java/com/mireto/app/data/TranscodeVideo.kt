/*
 * Wraps a Media3 Transformer export in a suspend function that resumes with true when the export
 * completes and false when it fails or cannot start. The output is H.264 video with AAC audio at a
 * requested 2.5 Mbit/s bitrate. The source is optionally clipped, then scaled to fit a tw by th
 * frame and written to the given file path. Cancelling the coroutine cancels the transformer.
 * While the continuation is still active, a main-looper handler polls progress every 300 ms and
 * passes it to onProgress.
 */
package com.mireto.app.data

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

// Переводит Transformer в suspend (готово / ошибка / отмена).
internal suspend fun transcodeVideo(
    scope: CoroutineScope,
    context: Context,
    trim: Boolean,
    uri: Uri,
    startMs: Long,
    endMs: Long,
    tw: Int,
    th: Int,
    file: File,
    onProgress: (Int) -> Unit,
): Boolean = suspendCancellableCoroutine { cont ->
    val transformer = Transformer.Builder(context)
        .setVideoMimeType(MimeTypes.VIDEO_H264)
        .setAudioMimeType(MimeTypes.AUDIO_AAC)
        .setEncoderFactory(
            DefaultEncoderFactory.Builder(context)
                .setRequestedVideoEncoderSettings(
                    VideoEncoderSettings.Builder().setBitrate(2_500_000).build()
                )
                .build()
        )
        .addListener(object : Transformer.Listener {
            // The isActive check means a callback that arrives after cancellation or after an
            // earlier resume is ignored.
            override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                if (cont.isActive) cont.resume(true)
            }
            override fun onError(composition: Composition, exportResult: ExportResult,
                                 exportException: ExportException) {
                // An export error resumes with false instead of throwing, so the caller sees only
                // the Boolean.
                if (cont.isActive) cont.resume(false)
            }
        })
        .build()

    // With trim set, only startMs to endMs of the source is exported; otherwise the whole file.
    val mediaItem = if (trim) MediaItem.Builder()
        .setUri(uri)
        .setClippingConfiguration(
            MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(startMs).setEndPositionMs(endMs).build()
        ).build()
    else MediaItem.fromUri(uri)

    // Presentation даёт точные целевые размеры.
    val edited = EditedMediaItem.Builder(mediaItem)
        .setEffects(Effects(listOf(), listOf(Presentation.createForWidthAndHeight(tw, th, Presentation.LAYOUT_SCALE_TO_FIT))))
        .build()

    // The cancel call is launched in the given scope, not run directly inside the cancellation
    // handler.
    cont.invokeOnCancellation { scope.launch { transformer.cancel() } }
    // If start throws synchronously, the exception is turned into a false result and does not
    // escape the suspend block.
    runCatching { transformer.start(edited, file.path) }
        .onFailure { if (cont.isActive) cont.resume(false) }

    // Пуллинг прогресса.
    val handler = Handler(Looper.getMainLooper())
    // A single holder is reused on every tick, and getProgress fills it in place.
    val holder = ProgressHolder()
    val tick = object : Runnable {
        override fun run() {
            // The loop ends once the continuation has resumed or been cancelled. Without this
            // check the runnable would keep reposting itself.
            if (!cont.isActive) return
            try {
                val st = transformer.getProgress(holder)
                // Progress is forwarded in any state except not-started.
                if (st != Transformer.PROGRESS_STATE_NOT_STARTED) onProgress(holder.progress)
            } catch (e: Exception) { }
            // Each tick reposts itself 300 ms later, so onProgress always runs on the main thread.
            handler.postDelayed(this, 300)
        }
    }
    handler.postDelayed(tick, 300)
}
