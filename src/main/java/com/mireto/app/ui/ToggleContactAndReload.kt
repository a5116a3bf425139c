/*
 * Adds or removes the user as a contact, then refetches the profile so the screen reflects server
 * state.
 */
package com.mireto.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json
import org.json.JSONObject

suspend fun toggleContactAndReload(
    on: Boolean,
    app: MzApp,
    uid: String,
    ctx: Context,
    profileState: MutableState<JSONObject?>,
) {
    try {
        val p = "/api/me/contacts/$uid"
        // A true on deletes the contact, and a false one adds it via PUT with an empty name.
        if (on) app.api.delete(p) else app.api.put(p, json("name" to ""))
        // Reload the profile so the contact state comes from the server
        val pr = app.api.get("/api/users/$uid/profile")
        // If any request throws, none of these steps run and the profile keeps its old value.
        profileState.value = pr.optJSONObject("profile")
        app.hub.refresh()
        toast(ctx, "✓ " + T("saved"))
    } catch (e: ApiError) {
        toast(ctx, I18n.err(e.code))
    }
}
