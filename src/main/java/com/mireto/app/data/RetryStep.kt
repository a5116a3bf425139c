package com.mireto.app.data

/** Re-evaluate `r` up to [tries] times with growing waits (~1s, 2s). */
internal suspend fun retry(tries: Int = 3, r: suspend () -> Unit) {
    var attempt = 0
    while (true) {
        try { r(); return }
        catch (e: Throwable) {
            attempt++
            if (attempt >= tries) throw e
            // With three tries this waits 1 s, then 2 s, and rethrows the third failure.
            kotlinx.coroutines.delay(1_000L * attempt)
        }
    }
}
