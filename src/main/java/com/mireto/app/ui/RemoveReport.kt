package com.mireto.app.ui

import com.mireto.app.MzApp
import com.mireto.app.data.json

/**
 * Same endpoint as suspend and unsuspend; only the action value differs.
 */
suspend fun MzApp.removeReport(id: String) {
    api.post("/api/admin/reports/$id", json("action" to "remove"))
}
