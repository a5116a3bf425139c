/*
 * Routes a picked Uri by MIME type. Listed video and image types go to Media.sendVideo or
 * Media.sendImage. Any other type becomes a file upload that streams from the ContentResolver
 * through SendFileBody. When E2E.canSeal returns keys, the file is also sealed first, and
 * sendPickedFile runs inside Media.outbox.
 */
package com.mireto.app.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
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
     * A length of -1 tells OkHttp the size is unknown.
     */
    override fun contentLength(): Long = size
    override fun writeTo(sink: BufferedSink) {
        // Nothing is written if the resolver returns no stream.
        cr.openInputStream(uri)?.source()?.use { sink.writeAll(it) }
    }
}

internal suspend fun CoroutineScope.sendFileOutbox(ctx:Context,uri:Uri,api:Api,hub:ChatHub,chatId:String,caption:String){
    val cr=ctx.contentResolver; val mime=cr.getType(uri)?:"application/octet-stream"
    when{
        // matches() requires the whole string, so a type with parameters falls through to the file
        // path.
        mime.matches(Regex("^video/(mp4|webm|quicktime|x-matroska|3gpp|x-m4v)$"))->{ Media.sendVideo(ctx,api,hub,chatId,uri,caption); return }
        mime.matches(Regex("^image/(jpeg|png|webp|heic|heif)$"))->{ Media.sendImage(ctx,api,hub,chatId,uri,caption); return }
    }
    val name=Media.nameOf(ctx,uri).ifEmpty{"datei"}
    // A failure or null descriptor gives -1, which passes the size check below.
    val len=runCatching{cr.openAssetFileDescriptor(uri,"r")?.use{it.length}}.getOrNull()?:-1L
    // 200 MiB
    if(len>209_715_200L) throw ApiError("file_too_large")
    // streams the file straight from the content resolver
    val body=SendFileBody(mime,len,cr,uri)
    // sid keys the outbox entry, the sealed temp file and the Media.once upload.
    val sid="s"+System.nanoTime()
    val keys=E2E.canSeal(api,chatId)
    // If the resolver returns no stream, sealed is null and the plain body is uploaded.
    val sealed=if(keys!=null) cr.openInputStream(uri)?.let{ Media.seal(ctx,sid,it,json("n" to name,"y" to mime,"d" to 0,"kind" to "file")) } else null
    Media.outbox(sid,chatId,"file",null,"📄 $name"){
        sendPickedFile(sid,this,hub,chatId,caption,sealed,api,mime,name,body,ctx,cr,uri)
    }
}
