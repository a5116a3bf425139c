package com.mireto.app.data

import android.content.Context
import java.io.File
import okhttp3.Request

/**
 * Unduh sebuah berkas ke `into` (sudah diproses `Media.localOf`). Streaming
 * langsung ke disk lewat berkas `.part`. `onProgress` dipanggil tiap ~256 KB
 * terisi bila server memberi ukuran, dan dengan 1f saat selesai.
 */
internal suspend fun downloadMedia(
    api: Api,
    chatId: String,
    id: String,
    ctx: Context,
    name: String,
    onProgress: (Float) -> Unit,
): File {
    val url = Media.url(api, chatId, id)
    val into = Media.localOf(ctx, id, name)
    // Bytes stream into a separate `.part` file, so a partial download never sits at the final
    // path.
    val part = File("${into.path}.part")
    val req = Request.Builder().url(url).build()
    api.http.newCall(req).execute().use { res ->
        if (!res.isSuccessful) {
            // HTTP 410 maps to "media_expired"; every other failure status becomes "generic".
            throw ApiError(if (res.code == 410) "media_expired" else "generic")
        }
        val body = res.body ?: throw ApiError("generic")
        val total = body.contentLength()
        body.byteStream().use { input ->
            part.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                var done = 0L
                var lastTick = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    // kirim laporan per blok, bukan per persen
                    if (total > 0 && done - lastTick > 256 * 1024) {
                        // Reports go out only when more than 256 KB has arrived since the last
                        // one. For example, 300 KB of 1 MB gives about 0.29.
                        lastTick = done
                        onProgress(done.toFloat() / total)
                    }
                }
            }
        }
    }
    // polos, langsung selesai — sisanya adalah buka-segel berkas di tempat
    val fk = E2E.fileKey(id)
    if (fk == null) {
        part.renameTo(into)
        onProgress(1f)
        return into
    }
    try {
        part.inputStream().buffered().use { input ->
            into.outputStream().use { out -> E2E.openFile(input, fk.first, out) }
        }
    } catch (e: Exception) {
        // buang hasil yang gagal dibuka beserta berkas sementaranya
        into.delete(); part.delete()
        throw ApiError("generic")
    }
    // The sealed `.part` file is removed only after it opens successfully.
    part.delete()
    onProgress(1f)
    return into
}
