/*
 * Turns a picked image into a chat message. It decodes the image capped at Media.MAX_SIDE and
 * encodes it as JPEG at quality 82. It seals the image only when E2E.canSeal yields keys, then
 * uploads it and sends it through the hub inside a Media.outbox job.
 */
package com.mireto.app.data

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** Foto: dekodieren, skalieren, (versiegeln), hochladen, lokal puffern, senden. */
internal suspend fun CoroutineScope.sendImageOutbox(ctx:Context,uri:Uri,api:Api,chatId:String,hub:ChatHub,caption:String){
    // sid keys the outbox entry, the once call and the progress updates.
    val sid="s"+System.nanoTime()
    val bmp=Media.decode(ctx,uri,Media.MAX_SIDE)?:throw ApiError("bad_file_type")
    val thumb=Media.thumbOf(bmp); val jpg=Media.jpeg(bmp,82)
    val keys=E2E.canSeal(api,chatId)
    val sealed=keys?.let{ Media.seal(ctx,sid,java.io.ByteArrayInputStream(jpg),json("n" to "foto.jpg","y" to "image/jpeg","d" to 0,"th" to thumb,"kind" to "image")) }
    Media.outbox(sid,chatId,"image",Media.thumbBitmap(thumb),""){
        val id=Media.once(sid){
            val part=if(sealed!=null) Media.sealedBody(sealed) else jpg.toRequestBody("image/jpeg".toMediaType())
            // Progress only updates an entry still present in Media.sending under this sid.
            Media.upload(api,chatId,"image","image/jpeg","foto.jpg",0,Media.counted(part){Media.sending.value[sid]?.let{ s->Media.put(s.copy(pct=it)) }},sealed!=null)
        }
        // A failed local cache write is swallowed, so the message still sends.
        runCatching{ Media.localOf(ctx,id,"foto.jpg").writeBytes(jpg) }
        hub.sendMedia(chatId,caption,json("id" to id,"thumb" to thumb),sid,sealed?.meta)
        sealed?.file?.delete()
    }
}
