package com.mireto.app.ui

import android.content.Context

import com.mireto.app.MzApp
import com.mireto.app.data.ApiError

// حذف عدّة رسائل؛ إن فشل حذف أيٍّ منها تظهر رسالة md_late
suspend fun deleteSelected(ids: List<String>, app: MzApp, chatId: String, all: Boolean, ctx: Context) {
    var failed = 0
    // Every id is attempted even after a failure; only ApiError is counted, other exceptions
    // propagate.
    for (id in ids) { try { app.hub.delete(chatId, id, all) } catch (_: ApiError) { failed++ } }
    toast(ctx, if (failed > 0) T("md_late") else T(if (all) "md_done_all" else "md_done_me"))
}
