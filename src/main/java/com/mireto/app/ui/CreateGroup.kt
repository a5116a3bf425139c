/*
 * Creates a group chat on the server from the trimmed name and the chosen member ids, then adds
 * the returned chat to the hub and opens it. An API error is shown as a toast instead.
 */
package com.mireto.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json
import com.mireto.app.data.str
import org.json.JSONArray

internal suspend fun createGroup(
    app: MzApp,
    ctx: Context,
    name: MutableState<String>,
    chosen: MutableState<Set<String>>,
    onOpen: (String) -> Unit,
    busy: MutableState<Boolean>,
) {
    try {
        val res = app.api.post(
            "/api/chats",
            json(
                "name" to name.value.trim(),
                "members" to JSONArray(chosen.value.toList()),
            ),
        )
        // A response without a "chat" object does nothing here: no upsert, no navigation and no
        // error shown.
        res.optJSONObject("chat")?.let {
            app.hub.upsert(it)
            onOpen(it.str("id"))
        }
    } catch (e: ApiError) {
        toast(ctx, I18n.err(e.code))
    } finally {
        // Runs after success, after ApiError and after any other exception, so busy is cleared
        // even when an error propagates.
        busy.value = false
    }
}
