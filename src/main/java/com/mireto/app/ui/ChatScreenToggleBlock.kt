package com.mireto.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.Member
import com.mireto.app.data.json

import org.json.JSONObject

/** Toggle-block the "to" account via /api/users/:id/block. */
suspend fun toggleBlock(app: MzApp, m: Member, isB: Boolean, ctx: Context, blocked: MutableState<List<String>>) {
    try {
        // Sends the inverse of isB, so an account currently blocked is unblocked.
        val res = app.api.post("/api/users/${m.id}/block", json("on" to !isB)) as JSONObject
        val arr = res.optJSONArray("blocked")
        // If the reply has no "blocked" array, the local list becomes empty.
        val list = if (arr != null) (0 until arr.length()).map { arr.getString(it) } else emptyList()
        blocked.value = list
        // Keep the session user's blocked list in sync.
        app.session.user?.let { u -> app.session.updateUser(u.copy(blocked = blocked.value, raw = u.raw.put("blocked", res.optJSONArray("blocked")))) }
        // The message follows the state before the call: isB true reports the block as undone.
        toast(ctx, if (isB) T("blk_undone") else T("blk_done"))
    } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) }
}
