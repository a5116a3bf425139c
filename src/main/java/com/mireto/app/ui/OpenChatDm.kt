package com.mireto.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json
import com.mireto.app.data.str
import org.json.JSONArray
import org.json.JSONObject

// Reuses the profile's DM chat or creates one, then hands its id to the caller.
// call == null → open the chat; else start a call in it.
suspend fun openChatDm(
    app: MzApp,
    uid: String,
    call: Boolean?,
    onChat: (String) -> Unit,
    onCall: (String, Boolean) -> Unit,
    ctx: Context,
    profileState: MutableState<JSONObject?>,
) {
    try {
        // An empty dmId counts as absent, so a new chat gets created.
        var dmId = profileState.value?.str("dmId")?.takeIf { it.isNotEmpty() }
        if (dmId == null) {
            // The request lists only this user as a member.
            val res = app.api.post("/api/chats", json("members" to JSONArray(listOf(uid))))
            dmId = res.getJSONObject("chat").str("id")
        }
        // Runs whether the chat was reused or just created.
        app.hub.refresh()
        if (call == null) onChat(dmId) else onCall(dmId, call)
    } catch (e: ApiError) {
        toast(ctx, I18n.err(e.code))
    }
}
