package com.mireto.app.ui

import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.str

/** Push-Selbsttest: zeigt pro Gerät das Ergebnis als „✓/✗ Plattform Detail“, getrennt durch „ · “.
 *  Ohne Geräte erscheint „✗ –“, bei einer Exception „✗“. */
suspend fun sendPushTest(app: MzApp, pushMsg: MutableState<String>) {
    // Entries that are not JSON objects are skipped. A missing devices array and an empty one both
    // end as "✗ –".
    pushMsg.value = try {
        val r = app.api.post("/api/admin/pushtest")
        (r.optJSONArray("devices")
            ?.let { arr -> (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { d ->
                ((if (d.str("result") == "ok") "✓ " else "✗ ") + d.str("platform") + " " + d.str("detail"))
            } } } ?: emptyList()).joinToString(" · ").ifEmpty { "✗ –" }
    } catch (_: Throwable) { "✗" }
}
