package com.mireto.app.data

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

// Streams the video upload: the shrunk file when there is one, otherwise the original content Uri.
internal class VideoRequestBody(
    private val vtype: String, private val size: Long,
    private val small: File?, private val cr: ContentResolver, private val uri: Uri
) : RequestBody() {
    override fun contentType() = vtype.toMediaType()
    /**
     * Must equal the bytes writeTo streams from whichever source it picks.
     */
    override fun contentLength() = size
    override fun writeTo(sink: BufferedSink) {
        // A fresh stream opens on each call, so a repeated write starts from the beginning.
        val input = small?.let { FileInputStream(it) } ?: cr.openInputStream(uri)
        // A null stream writes nothing; use closes the source.
        input?.source()?.use { source -> sink.writeAll(source) }
    }
}
