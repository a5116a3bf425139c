/*
 * Flips the block state of a user on the server, then mirrors the result in local UI state and the
 * session user.
 */
package com.mireto.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json
import com.mireto.app.data.strings

suspend fun toggleBlockUser(
    app: MzApp,
    uid: String,
    ctx: Context,
    blocked: MutableState<Boolean>,
) {
    try {
        val r = app.api.post("/api/users/$uid/block", json("on" to !blocked.value))
        // This runs only after the post succeeds, so an ApiError leaves the flag unchanged.
        blocked.value = !blocked.value
        val bl = r.optJSONArray("blocked")
        if (bl != null) {
            val u = app.session.user
            // Stores the server's blocked list both parsed and in the raw JSON; skipped when the
            // response has no list or there is no session user.
            if (u != null) app.session.updateUser(u.copy(blocked = bl.strings(), raw = u.raw.put("blocked", bl)))
        }
        toast(ctx, T(if (blocked.value) "blk_done" else "blk_undone"))
    } catch (e: ApiError) {
        toast(ctx, I18n.err(e.code))
    }
}
