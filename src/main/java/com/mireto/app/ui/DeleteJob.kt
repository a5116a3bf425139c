package com.mireto.app.ui

import com.mireto.app.MzApp
import com.mireto.app.data.str
import org.json.JSONObject

// Deletes the given job on the server.
internal suspend fun deleteJob(app: MzApp, j: JSONObject) {
    // The id goes into the path as-is; e.g. id "42" targets /api/admin/jobs/42.
    app.api.delete("/api/admin/jobs/" + str(j, "id"))
}
