package com.mireto.app.ui

import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.bool
import com.mireto.app.data.str

/** Mail-Test: verschickt eine Test-Mail und zeigt das Ergebnis an („✓ Empfänger“ / „✗ Fehler“).
 *  Backend-Fehler kommen als {ok:false,error} zurück, alle Exceptions werden zu „✗“. */
suspend fun sendMailTest(app: MzApp, mailMsg: MutableState<String>) {
    // A backend failure arrives as ok=false with an error text, while any thrown exception
    // collapses to a bare "✗".
    mailMsg.value = try {
        val r = app.api.post("/api/admin/mailtest")
        if (r.bool("ok")) "✓ " + r.str("to") else "✗ " + r.str("error")
    } catch (_: Throwable) { "✗" }
}
