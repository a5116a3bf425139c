package com.mireto.app.data

import android.content.ContentResolver
import android.net.Uri
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * Upload body that streams straight from the ContentResolver to the network.
 * [size] is reported as the content length.
 */
internal class SendFileBody(
    private val type: String,
    private val size: Long,
    private val cr: ContentResolver,
    private val uri: Uri,
) : RequestBody() {
    override fun contentType(): MediaType = type.toMediaType()
    /**
     * size comes from the caller and is not measured here, so it must equal the number of bytes
     * the stream yields.
     */
    override fun contentLength(): Long = size
    override fun writeTo(sink: BufferedSink) {
        // Nothing is written if the resolver returns no stream.
        cr.openInputStream(uri)?.source()?.use { sink.writeAll(it) }
    }
}
