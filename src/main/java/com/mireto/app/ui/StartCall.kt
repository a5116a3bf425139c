package com.mireto.app.ui

import android.content.Context

import com.mireto.app.MzApp
import com.mireto.app.call.Call
import com.mireto.app.data.ApiError
import com.mireto.app.data.Chat
import com.mireto.app.data.json

// بدء مكالمة صادرة: يُطلب النقاش من الخادم ثم تُفتح المكالمة
suspend fun startCall(app: MzApp, chatId: String, video: Boolean, ctx: Context, c: Chat) {
    try {
        val r = app.api.post("/api/chats/$chatId/call", json("video" to video)) as org.json.JSONObject
        // debateId must be present, since getString throws without it; code is read with optString
        // and may be absent.
        Call.outgoing(ctx, r.getString("debateId"), r.optString("code"), chatId, c.name, c.avatar, video)
    } catch (e: ApiError) {
        toast(ctx, I18n.err(e.code))
    }
}
