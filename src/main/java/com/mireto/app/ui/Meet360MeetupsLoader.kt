package com.mireto.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import java.net.URLEncoder
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/** Meetup fetch: waits briefly, builds the query string (r, far, since, cat, lat, lng,
 *  then from, to, fromId, toId on a route or q otherwise) and assigns mine/near. */
internal class Meet360MeetupsLoader(
    private val app: MzApp,
    private val ctx: Context,
    private val hereState: MutableState<Here?>,
    private val route: Boolean,
    private val radiusState: MutableIntState,
    private val allState: MutableState<Boolean>,
    private val sinceState: MutableState<Int>,
    private val catState: MutableState<String>,
    private val fromState: MutableState<String>,
    private val toState: MutableState<String>,
    private val fromIdState: MutableState<String>,
    private val toIdState: MutableState<String>,
    private val queryState: MutableState<String>,
    private val mineState: MutableState<List<JSONObject>?>,
    private val nearState: MutableState<List<JSONObject>?>,
) {

    suspend fun load() {
        // delay is cancellable, so if the calling coroutine is cancelled within these 350 ms no
        // request is sent.
        delay(350)
        val here = hereState.value
        // Example: radius 5, all off, since 7, no category, no position, q "café bar" gives
        // "r=5&far=0&since=7&q=caf%C3%A9+bar".
        val parts = mutableListOf("r=${radiusState.intValue}")
        if (!allState.value) parts += "far=0"
        parts += "since=${sinceState.value}"
        if (catState.value.isNotEmpty()) parts += "cat=${catState.value}"
        if (here != null) { parts += "lat=${here.lat}"; parts += "lng=${here.lng}" }
        if (route) {
            // Free text is trimmed and URL-encoded as UTF-8 (spaces become '+'); the id values
            // below are appended as stored.
            if (fromState.value.isNotBlank()) parts += "from=" + enc(fromState.value.trim())
            if (toState.value.isNotBlank()) parts += "to=" + enc(toState.value.trim())
            if (fromIdState.value.isNotEmpty()) parts += "fromId=${fromIdState.value}"
            if (toIdState.value.isNotEmpty()) parts += "toId=${toIdState.value}"
        } else if (queryState.value.isNotBlank()) {
            parts += "q=" + enc(queryState.value.trim())
        }
        try {
            val j = app.api.get("/api/meetups?" + parts.joinToString("&")) as JSONObject
            // A missing key yields an empty list, not null.
            mineState.value = parse(j.optJSONArray("mine"))
            nearState.value = parse(j.optJSONArray("near"))
        } catch (e: ApiError) {
            toast(ctx, I18n.err(e.code))
            // mine keeps its previous value; near is replaced only if still null, so it never
            // stays null after a failure.
            if (nearState.value == null) nearState.value = emptyList()
        }
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun parse(a: JSONArray?): List<JSONObject> {
        if (a == null) return emptyList()
        val out = mutableListOf<JSONObject>()
        // Entries that are not objects are skipped.
        for (i in 0 until a.length()) a.optJSONObject(i)?.let { out += it }
        return out
    }
}
