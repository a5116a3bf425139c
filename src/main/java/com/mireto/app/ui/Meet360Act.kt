package com.mireto.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.bool
import com.mireto.app.data.json
import com.mireto.app.data.str
import org.json.JSONArray
import org.json.JSONObject

/** Business actions for a Meet360 card; every action bumps [reload] afterwards. */
suspend fun meet360Act(x: JSONObject, what: String, app: MzApp, ctx: Context,
                       onOpenChat: (String) -> Unit, reload: MutableIntState) {
    try {
        val id = x.str("id")
        when (what) {
            "join" -> { val r = app.api.post("/api/meetups/$id/join")
                // The toast only shows once the server reports the seat as joined.
                if (r.optJSONObject("meetup")?.bool("joined") == true) toast(ctx, "🙌 ${T("meet_joined")}")
                app.hub.refresh() }
            "fav" -> { val o = x.optJSONObject("owner") ?: JSONObject()
                // The card's cached owner fav flag picks delete or put, and the toast reads the
                // same flag, so it names the action just sent.
                if (o.bool("fav")) app.api.delete("/api/me/favs/${o.str("id")}")
                else app.api.put("/api/me/favs/${o.str("id")}")
                toast(ctx, if (o.bool("fav")) T("fav_removed") else "⭐ ${T("fav_added")}") }
            "sold" -> app.api.post("/api/meetups/$id/sold")
            "close" -> app.api.post("/api/meetups/$id/close")
            "del" -> app.api.delete("/api/meetups/$id")
            "write" -> {
                val o = x.optJSONObject("owner") ?: JSONObject()
                // Opens a chat with the owner: the list is refreshed without a toast
                // and the conversation opens straight away.
                val r = app.api.post("/api/chats",
                    json("members" to JSONArray(listOf(o.str("id")))))
                val chat = r.optJSONObject("chat")
                app.hub.refresh()
                // If the reply has no chat object, the list still refreshes but no conversation
                // opens.
                chat?.str("id")?.let { onOpenChat(it) }
            }
        }
        // This runs for any value of what, even an unknown one, but an ApiError skips it and shows
        // the error toast instead.
        reload.intValue += 1
    } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) }
}
