package com.mireto.app.call

import com.mireto.app.MzApp
import com.mireto.app.data.json

/** Ask the service to hang up the call; failures are ignored. */
suspend fun hangUpCall(id: String) {
    // Result is discarded; callers cannot tell whether the hangup arrived.
    runCatching { MzApp.app.api.post("/api/calls/hangup", json("debateId" to id)) }
}
