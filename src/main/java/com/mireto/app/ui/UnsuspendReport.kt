package com.mireto.app.ui

import com.mireto.app.MzApp
import com.mireto.app.data.json

/**
 * Counterpart of suspendReport: same path and id, action set to unsuspend.
 */
suspend fun MzApp.unsuspendReport(id: String) {
    api.post("/api/admin/reports/$id", json("action" to "unsuspend"))
}
