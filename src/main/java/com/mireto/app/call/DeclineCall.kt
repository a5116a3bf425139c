package com.mireto.app.call

import com.mireto.app.MzApp
import com.mireto.app.data.json

/** Tell the service that the call is declined; failures are ignored. */
suspend fun declineCall(id: String) {
    // Result is discarded; callers cannot tell whether the decline arrived.
    runCatching { MzApp.app.api.post("/api/calls/decline", json("debateId" to id)) }
}
