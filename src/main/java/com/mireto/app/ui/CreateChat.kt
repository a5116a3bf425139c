package com.mireto.app.ui

import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json
import com.mireto.app.data.str
import org.json.JSONArray

internal suspend fun createChat(
    onOpen: (String) -> Unit,
    app: MzApp,
    uid: String,
    err: MutableState<String>,
) {
    // Only ApiError is caught. A missing "chat" or "id" throws past this
    // function.
    try {
        val o = app.api.post("/api/chats", json("members" to JSONArray(listOf(uid))))
        // The chat opens before the hub refresh finishes.
        onOpen(o.getJSONObject("chat").str("id"))
        app.hub.refresh()
    } catch (e: ApiError) {
        err.value = I18n.err(e.code)
    }
}
