package com.mireto.app.ui

import android.content.Context

import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json

// إرسال جهة اتصال (uid) كحقل إضافيّ في رسالة
suspend fun sendContact(app: MzApp, chatId: String, uid: String, ctx: Context) {
    // Only ApiError becomes a toast; other exceptions propagate to the caller.
    try { app.hub.sendExtra(chatId, json("contact" to uid)) }
    catch (e: ApiError) { toast(ctx, I18n.err(e.code)) }
}
