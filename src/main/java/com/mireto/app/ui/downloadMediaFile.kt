package com.mireto.app.ui

import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.Media
import com.mireto.app.data.MediaRef

/** Download a file attachment with progress and open it locally; mark as kept on success. */
private suspend fun downloadMediaFile(
    ctx: android.content.Context,
    app: MzApp,
    chatId: String,
    md: MediaRef,
    type: String,
    prog: MutableState<Float>,
    have: MutableState<Boolean>
) {
    // -1 marks that no download is running; every path below resets it so the progress bar never
    // stays stuck.
    try {
        val f = Media.download(ctx, app.api, chatId, md.id, md.name) { prog.value = it }
        have.value = true; prog.value = -1f
        Media.openLocal(ctx, f, type)
    } catch (e: ApiError) {
        prog.value = -1f; toast(ctx, I18n.err(e.code))
    } catch (e: Exception) {
        // Failures from opening the file also land here, after have is already true.
        prog.value = -1f; toast(ctx, I18n.err("generic"))
    }
}
