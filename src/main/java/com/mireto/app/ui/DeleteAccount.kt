package com.mireto.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json

internal suspend fun deleteAccount(app: MzApp, ctx: Context, password: MutableState<String>, onSignOut: () -> Unit) {
    // If the server rejects deletion, show the error and keep all local state.
    try {
        app.api.post("/api/me/delete", json("password" to password.value))
    } catch (e: ApiError) {
        toast(ctx, I18n.err(e.code))
        return
    }
    // Local teardown runs only after the server accepted the deletion: the app's full sign-out
    // (E2E keys, hub, session, store, web storage).
    toast(ctx, T("deleted"))
    onSignOut()
}
