/*
 * Posts a user report with the reason and explanation held in two UI states, then shows a
 * confirmation toast and calls onClose; an ApiError shows a localized toast and skips onClose.
 */
package com.mireto.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json

suspend fun submitUserReport(
    app: MzApp,
    uid: String,
    ctx: Context,
    onClose: () -> Unit,
    reason: MutableState<String>,
    reportWhy: MutableState<String>,
) {
    try {
        app.api.post(
            "/api/report",
            json("kind" to "user", "uid" to uid, "reason" to reason.value, "why" to reportWhy.value),
        )
        toast(ctx, T("rp_done"))
        onClose()
    } catch (e: ApiError) {
        toast(ctx, I18n.err(e.code))
    }
}
