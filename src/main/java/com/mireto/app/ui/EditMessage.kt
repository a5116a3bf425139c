package com.mireto.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.Message

/**
 * Sends the trimmed text; onClose runs only when the edit succeeds.
 */
suspend fun editMessage(
    app: MzApp,
    chatId: String,
    message: Message,
    onClose: () -> Unit,
    ctx: Context,
    textState: MutableState<String>,
) {
    try {
        val hub = app.hub
        hub.edit(chatId, message.id, textState.value.trim())
        onClose()
    } catch (e: ApiError) {
        val errorCode = e.code
        // The too_late code gets its own message; every other code goes through I18n.err.
        toast(ctx, if (errorCode == "too_late") T("me_late") else I18n.err(errorCode))
    }
}
