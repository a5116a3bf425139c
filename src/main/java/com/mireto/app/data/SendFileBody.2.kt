package com.mireto.app.data

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

internal suspend fun CoroutineScope.sendFileBody(ctx:Context,uri:Uri,api:Api,hub:ChatHub,chatId:String,caption:String){
    val cr=ctx.contentResolver; val mime=cr.getType(uri)?:"application/octet-stream"
    when{
        // Only these video and image subtypes get their own send path; all other types are
        // uploaded as plain files.
        mime.matches(Regex("^video/(mp4|webm|quicktime|x-matroska|3gpp|x-m4v)$"))->{ Media.sendVideo(ctx,api,hub,chatId,uri,caption); return }
        mime.matches(Regex("^image/(jpeg|png|webp|heic|heif)$"))->{ Media.sendImage(ctx,api,hub,chatId,uri,caption); return }
    }
    val name=Media.nameOf(ctx,uri).ifEmpty{"datei"}
    // An unknown or unreadable length becomes -1, which passes the size check and gives OkHttp an
    // unknown length.
    val len=runCatching{cr.openAssetFileDescriptor(uri,"r")?.use{it.length}}.getOrNull()?:-1L
    // 200 MiB
    if(len>209_715_200L) throw ApiError("file_too_large")
    // streams the file straight from the content resolver
    val body=object:RequestBody(){
        override fun contentType()=mime.toMediaTypeOrNull()
        override fun contentLength()=len
        // Each write reopens the stream, so a repeated write starts again from the first byte.
        override fun writeTo(sink:BufferedSink){ cr.openInputStream(uri)?.use{ sink.writeAll(it.source()) } }
    }
    val sid="s"+System.nanoTime()
    val keys=E2E.canSeal(api,chatId)
    val sealed=if(keys!=null) cr.openInputStream(uri)?.let{ Media.seal(ctx,sid,it,json("n" to name,"y" to mime,"d" to 0,"kind" to "file")) } else null
    Media.outbox(sid,chatId,"file",null,"📄 $name"){
        val id=Media.once(sid){
            val part=if(sealed!=null) Media.sealedBody(sealed) else Media.counted(body){ Media.sending.value[sid]?.let{ s->Media.put(s.copy(progress=it)) } }
            Media.upload(api,chatId,"file",mime,name,0,part,sealed!=null)
        }
        hub.sendMedia(chatId,caption,json("id" to id),sid,sealed?.meta)
        // The sealed temp file is removed only after sendMedia returns.
        sealed?.file?.delete()
    }
}
