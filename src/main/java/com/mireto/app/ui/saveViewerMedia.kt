package com.mireto.app.ui

import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.Media
import com.mireto.app.data.MediaRef

/** Save the current full-screen viewer item to the device gallery (reports a
 *  toast on API 29+, silently on older). */
private suspend fun saveViewerMedia(
    ctx: android.content.Context,
    saving: MutableState<Boolean>,
    md: MediaRef,
    keptPic: java.io.File?,
    chatId: String
) {
    saving.value = true
    val ok = kotlin.runCatching {
        val isImg = md.kind == "image"
        // A picture already kept locally is reused; otherwise it is downloaded under a fixed name.
        val f = if (isImg) keptPic ?: Media.download(ctx, MzApp.app.api, chatId, md.id, "foto.jpg") {}
        else {
            // The local video counts only if it exists and is non-empty.
            val c = Media.localOf(ctx, md.id, md.name.ifEmpty { "video.mp4" })
                .takeIf { it.exists() && it.length() > 0 }
                ?: Media.download(ctx, MzApp.app.api, chatId, md.id, md.name.ifEmpty { "video.mp4" }) {}
            c
        }
        Media.saveToGallery(ctx, f, video = !isImg)
    }.getOrDefault(false)
    // Cleared on every outcome, since runCatching turns any failure into false.
    saving.value = false
    if (android.os.Build.VERSION.SDK_INT >= 29)
        toast(ctx, if (ok) "✓ ${T("saved")}" else I18n.err("generic"))
}
