package com.mireto.app.ui

import com.mireto.app.MzApp
import com.mireto.app.data.json

/**
 * Paired with unsuspendReport; both post to this same report endpoint.
 */
suspend fun MzApp.suspendReport(id: String) {
    api.post("/api/admin/reports/$id", json("action" to "suspend"))
}
