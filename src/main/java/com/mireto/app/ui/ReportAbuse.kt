package com.mireto.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.Message
import com.mireto.app.data.json
import org.json.JSONObject

suspend fun reportAbuse(
    isMsg: Boolean,
    chatId: String,
    message: Message,
    app: MzApp,
    ctx: Context,
    onClose: () -> Unit,
    reasonState: MutableState<String>,
    whyState: MutableState<String>,
    alsoBlockState: MutableState<Boolean>,
) {
    try {
        // Message reports carry chat and message ids; user reports carry only the sender's uid.
        val body = if (isMsg) {
            json("kind" to "msg", "chatId" to chatId, "msgId" to message.id)
        } else {
            json("kind" to "user", "uid" to message.from)
        }
        body
            .put("reason", reasonState.value)
            .put("why", whyState.value)
            .put("block", alsoBlockState.value)
        val resp = app.api.post("/api/report", body) as JSONObject
        // The session changes only if the response has a blocked array and a user is signed in.
        resp.optJSONArray("blocked")?.let { arr ->
            val current = app.session.user
            if (current != null) {
                val blocked = (0 until arr.length()).map { pos -> arr.getString(pos) }
                // JSONObject.put changes current.raw in place, so both fields hold the returned
                // list.
                val rawUser = current.raw.put("blocked", arr)
                app.session.updateUser(current.copy(blocked = blocked, raw = rawUser))
            }
        }
        toast(ctx, T("rp_done"))
        onClose()
    } catch (e: ApiError) {
        toast(ctx, I18n.err(e.code))
    }
}
