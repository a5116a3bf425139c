package com.mireto.app.ui

import com.mireto.app.MzApp
import com.mireto.app.data.json

/** Verwirft eine Meldung (action = dismiss). */
suspend fun dismissReport(app: MzApp, id: String) {
    // Nothing is caught here, so exceptions from post reach the caller.
    app.api.post("/api/admin/reports/$id", json("action" to "dismiss"))
}
