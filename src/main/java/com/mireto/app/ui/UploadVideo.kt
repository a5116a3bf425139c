package com.mireto.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.Media

// إرسال مقطع فيديو مع تعليق؛ يُطفأ مؤشّر الرفع في كلّ الأحوال
suspend fun uploadVideo(
    ctx: Context, app: MzApp, chatId: String, uri: Uri,
    caption: String, startMs: Long, endMs: Long, uploading: MutableState<Boolean>
) {
    // ApiError is shown by its own code, any other Exception as generic; finally resets uploading
    // whether sending succeeds or fails.
    try {
        Media.sendVideo(ctx, app.api, app.hub, chatId, uri, caption, startMs, endMs)
    } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) } catch (_: Exception) { toast(ctx, I18n.err("generic")) }
    finally { uploading.value = false }
}
