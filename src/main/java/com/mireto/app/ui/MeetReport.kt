package com.mireto.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json

/** Business action of the report sheet. */
suspend fun meetReport(app: MzApp, id: String, ctx: Context, onClose: () -> Unit,
                       why: MutableState<String>) {
    try {
        app.api.post("/api/meetups/$id/report", json("why" to why.value))
        // onClose runs only after the post succeeds, so on an ApiError the sheet stays open and
        // why.value is kept.
        toast(ctx, "✓ ${T("meet_reported")}"); onClose()
    } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) }
}
