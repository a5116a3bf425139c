package com.mireto.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json

internal suspend fun deleteAccount(app: MzApp, ctx: Context, password: MutableState<String>) {
    // If the server rejects deletion, show the error and keep all local state.
    try {
        app.api.post("/api/me/delete", json("password" to password.value))
    } catch (e: ApiError) {
        toast(ctx, I18n.err(e.code))
        return
    }
    try {
        // Local teardown runs only after the server accepted the deletion.
        toast(ctx, T("deleted"))
        app.hub.stop()
        app.session.clear()
        app.store.clear()
        app.api.forceSignOut()
    } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) }
}
