package com.mireto.app.data

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * RequestBody that streams a [Media.Sealed] file into the request sink,
 * so the sealed data is never held in memory as a whole.
 */
internal class SealedBody(private val sealed: Media.Sealed) : RequestBody() {
    override fun contentType(): MediaType = "application/octet-stream".toMediaType()
    /**
     * Read from the file on each call, so the file must not change between this call and writeTo.
     */
    override fun contentLength(): Long = sealed.file.length()
    override fun writeTo(sink: BufferedSink) {
        // Each call opens a fresh stream, so the body can be written more than once.
        sealed.file.inputStream().source().use { sink.writeAll(it) }
    }
}
