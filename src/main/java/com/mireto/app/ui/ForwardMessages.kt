package com.mireto.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError

suspend fun forwardMessages(
    app: MzApp,
    chatId: String,
    selectedIds: List<String>,
    ctx: Context,
    onDone: () -> Unit,
    selState: MutableState<Set<String>>,
    busyState: MutableState<Boolean>,
) {
    try {
        val hub = app.hub
        hub.forward(chatId, selectedIds, selState.value.toList())
        // Refreshes only after a successful forward.
        app.hub.refresh()
        toast(ctx, "✓ " + T("fwd_done"))
        onDone()
    } catch (e: ApiError) {
        toast(ctx, I18n.err(e.code))
    } finally {
        // Runs on success and on any failure, so the busy flag is always cleared.
        busyState.value = false
    }
}
