package com.mireto.app.data

import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * Upload progresif: membungkus `body` dan melaporkan persentase byte yang
 * sudah ditulis ke `onProgress`.
 *
 * `contentLength()` menjadi penyebut progres; bila tak diketahui (<= 0),
 * tidak ada laporan.
 */
internal class CountingRequestBody(
    private val body: RequestBody,
    private val onProgress: (Int) -> Unit,
) : RequestBody() {

    override fun contentType() = body.contentType()

    override fun contentLength() = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var sent = 0L
        var last = -1
        // bucket per persen, bukan per byte: hanya lapor saat persennya berubah
        val counting = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                sent += byteCount
                if (total <= 0) return
                // Integer percent truncates: 512 of 2048 bytes sent gives 25, and 2047 of 2048
                // gives 99.
                val pct = (sent * 100 / total).toInt()
                // Report only when the percent changes, so many small writes within one percent
                // cause one callback.
                if (pct != last) {
                    last = pct
                    onProgress(pct)
                }
            }
        }
        val buffered = counting.buffer()
        body.writeTo(buffered)
        // The buffer holds the tail bytes; without this flush they never reach the counting sink,
        // so the final percent is never reported.
        buffered.flush()
    }
}
