/*
 * Posts a video story by cutting the chosen span into consecutive parts of at most 30 seconds,
 * each uploaded and posted as its own story entry. For each part it reports progress on the main
 * thread, cuts that range with Media.shrinkVideo, takes a thumbnail from the cut file, uploads the
 * file to get a media id, and then creates the story entry that references it. The temporary cut
 * file is deleted after each part, even when that part fails. A cutting or upload failure throws
 * and stops the loop, so later parts are not posted.
 */
package com.mireto.app.data

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/** Post a video story, splitting anything beyond 30s into ≤30s chunks. */
internal suspend fun postStoryVideoParts(
    ctx: Context,
    uri: Uri,
    fromMs: Long,
    toMs: Long,
    api: Api,
    text: String,
    official: Boolean,
    onStep: (done: Int, total: Int) -> Unit,
) {
    val vs = Media.videoSeconds(ctx, uri)
    // The chosen range is rounded up to whole seconds, so 45,001 ms gives 46. Without a valid
    // range, the full video length is used.
    val secs = if (toMs > fromMs) ((toMs - fromMs + 999) / 1000).toInt() else vs
    if (secs < 1) throw ApiError("generic")
    val maxPer = 30
    // This is ceiling division: 61 seconds gives 3 parts of 30, 30 and 1 seconds.
    val parts = (secs + maxPer - 1) / maxPer
    for (part in 0 until parts) {
        val len = min(maxPer, secs - part * maxPer); if (len < 1) break
        // Reports the part now uploading, one-based, on the main thread.
        withContext(Dispatchers.Main) { postStoryStep(onStep, part, parts) }
        val s = fromMs + part * maxPer * 1000L; val e = s + len * 1000L
        val f = Media.shrinkVideo(ctx, uri, s, e) ?: throw ApiError("generic")
        try {
            // Each chunk posts its own upload so every part gets a thumbnail.
            val t = try {
                val mr = MediaMetadataRetriever()
                try { mr.setDataSource(f.path); Media.videoFrame(mr, len)?.let { Media.thumbOf(it) } }
                finally { mr.release() }
            } catch (_: Throwable) { null }
            val req = Request.Builder()
                .url(Hosts.story + "/api/stories/upload?dur=$len")
                .post(f.asRequestBody("video/mp4".toMediaType()))
                .header("Content-Type", "video/mp4")
            api.authHeader()?.let { req.header("Authorization", it) }
            val mj: JSONObject = api.http.newCall(req.build()).execute().use { r ->
                val raw = r.body?.string().orEmpty()
                val obj = try { JSONObject(raw) } catch (_: Throwable) { JSONObject() }
                // A failed reply throws the server's error code. It falls back to "generic" when
                // the body is missing, cannot be parsed, or has an empty code.
                if (!r.isSuccessful) { val code = obj.optString("error", "generic").ifEmpty { "generic" }; throw ApiError(code) }
                obj.getJSONObject("media")
            }
            val mediaId = mj.optString("id")
            // Only the first part carries the caption, and the part label such as "2/3" is sent
            // only when there are several parts.
            api.post("/api/stories", json(
                "kind" to "video", "media" to mediaId, "text" to (if (part == 0) text else ""), "img" to t,
                "part" to (if (parts > 1) "${part + 1}/$parts" else null),
                "official" to (if (official) true else null),
            ))
        } finally { f.delete() }
    }
}
