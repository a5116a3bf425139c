package com.mireto.app.ui

import android.content.Context
import android.content.SharedPreferences
import com.mireto.app.MzApp
import org.json.JSONObject

// Stale-while-revalidate für JSON-Antworten:
//  • zeigen: der letzte Stand liegt in den SharedPreferences und ist sofort da.
//  • frischholen: `warm()` holt die Kernlisten im Hintergrund neu und speichert sie wieder.
object JCache {
    /**
     * Looked up on every call; MzApp.app must already be set.
     */
    private fun p(): SharedPreferences = MzApp.app.getSharedPreferences("mz_cache", Context.MODE_PRIVATE)

    /**
     * Unparsable stored text is treated like a miss and gives null.
     */
    fun get(path: String): JSONObject? = try { p().getString("j:$path", null)?.let { JSONObject(it) } } catch (e: Throwable) { null }
    fun put(path: String, o: JSONObject) {
        // Write failures are ignored; the cache is best effort.
        try { p().edit().putString("j:$path", o.toString()).apply() } catch (e: Throwable) {}
    }

    /** Netzwerkwurf der Seiten: Erfolg speichern (Cache füllen). */
    suspend fun fetch(path: String): JSONObject =
        MzApp.app.api.get(path).also { put(path, it) }

    /** Frischholen der Kernlisten im Hintergrund. Alle Fehler ignorieren. */
    suspend fun warm() {
        // Fetched one after another; a failing path does not stop the next.
        for (path in listOf("/api/me/calls", "/api/me/calendar")) {
            try { fetch(path) } catch (e: Throwable) {}
        }
    }
}
