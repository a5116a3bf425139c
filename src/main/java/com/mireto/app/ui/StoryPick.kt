package com.mireto.app.ui

import android.net.Uri
import android.util.Base64

import androidx.compose.runtime.MutableState

import com.mireto.app.data.Media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun pickStory(
    ctx: android.content.Context,
    uri: Uri,
    video: MutableState<Uri?>,
    img: MutableState<String?>,
) {
    video.value = null
    img.value = withContext(Dispatchers.IO) {
        val bitmap = Media.decode(ctx, uri, 1280) ?: return@withContext null
        // Snižuje kvalitu JPEG, dokud data URL nepřestane být příliš velká
        var quality = 80
        var dataUrl: String
        // Tries quality 80, 70, 60, 50 and finally 40.
        do {
            dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(Media.jpeg(bitmap, quality), Base64.NO_WRAP)
            quality -= 10
        } while (dataUrl.length >= 510000 && quality > 30)
        // The last attempt is still accepted under 520000 characters, above the loop's 510000
        // target; otherwise img becomes null.
        if (dataUrl.length < 520000) dataUrl else null
    }
}
