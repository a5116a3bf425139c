package com.mireto.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import androidx.media3.exoplayer.ExoPlayer

import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.Media
import com.mireto.app.data.str

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class StoryCounter(private val ver: androidx.compose.runtime.MutableIntState) :
    kotlinx.coroutines.flow.FlowCollector<JSONObject> {

    override suspend fun emit(value: JSONObject) {
        if (str(value, "t") == "story") {
            ver.intValue++
        }
    }
}

internal class StoryPlayerDisposer(private val playerState: MutableState<ExoPlayer?>) :
    androidx.compose.runtime.DisposableEffectResult {

    override fun dispose() {
        playerState.value?.release()
        // Cleared so the released player is not used again.
        playerState.value = null
    }
}

// Borra una historia y cierra el visor.
internal suspend fun deleteStory(app: MzApp, s: JSONObject, ctx: Context, onClose: () -> Unit) {
    try {
        app.api.delete("/api/stories/" + str(s, "id"))
        toast(ctx, "\u2713 " + T("delete"))
        // Runs only on success; on ApiError the viewer stays open.
        onClose()
    } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) }
}

// Miniatura del video corrido al punto de apertura; null si no se puede leer.
internal suspend fun videoThumb(ctx: Context, uri: Uri, from: Long): String? =
    withContext(Dispatchers.IO) {
        // Any failure yields null instead of throwing.
        runCatching {
            val mmr = android.media.MediaMetadataRetriever()
            try {
                mmr.setDataSource(ctx, uri)
                // from está en milisegundos; getFrameAtTime pide microsegundos.
                mmr.getFrameAtTime(from * 1000)?.let { Media.thumbOf(it) }
            } finally { mmr.release() }
        }.getOrNull()
    }

// Mira el largo del video y arma la miniatura.
internal suspend fun loadVideo(
    uri: Uri, from: Long, to: Long, ctx: Context,
    video: MutableState<Uri?>, vFrom: MutableState<Long>, vTo: MutableState<Long>,
    vdur: androidx.compose.runtime.MutableIntState,
    img: MutableState<String?>
) {
    val secs = withContext(Dispatchers.IO) { Media.videoSeconds(ctx, uri) }
    video.value = uri
    vFrom.value = from
    vTo.value = to
    vdur.intValue = if (to > from) ((to - from + 999) / 1000).toInt() else secs
    img.value = videoThumb(ctx, uri, from)
}

// Publica, con el aviso "parte X de Y" cuando se sube en varias partes.
internal suspend fun publishStory(
    ctx: Context, app: MzApp, v: Uri, onDone: () -> Unit,
    text: MutableState<String>, vFrom: MutableState<Long>, vTo: MutableState<Long>,
    official: MutableState<Boolean>,
    step: MutableState<String>, busy: MutableState<Boolean>
) {
    // busy and step are reset in finally whether publishing succeeds or fails; ApiError is caught
    // first so its own code is shown.
    try {
        // step shows "part/total" only for multi-part uploads and stays empty for a single part.
        Media.postStoryVideo(
            ctx, app.api, v,
            text.value.trim(),
            vFrom.value, vTo.value,
            official.value
        ) { part, total -> step.value = if (total > 1) "$part/$total" else "" }
        toast(ctx, "\u2713 " + T("st_published"))
        onDone()
    } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) }
    catch (e: Exception) { toast(ctx, I18n.err("generic")) }
    finally { busy.value = false; step.value = "" }
}
