package com.mireto.app.data

import android.content.res.Resources
import android.os.Build
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * HTTP client. Every call carries the session token in the Authorization header.
 * A 401 on any path except /api/login clears the session and emits [signedOut] so
 * the UI can return to the sign-in screen. All failures are normalised to [ApiError]
 * keyed on the server's `error` code.
 */
class Api(internal val session: Session) {

    // --- "kicked out" flag --------------------------------------------------
    // Set when a revoked session's 401 body is {error:'kicked'}, or via [kickedOut].
    @Volatile var kicked: Boolean = false

    /** Emits whenever the session is dropped. [extraBufferCapacity] lets [call] emit
     *  with tryEmit from a non-suspend context. */
    private val _signedOut = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val signedOut: SharedFlow<Unit> = _signedOut.asSharedFlow()

    /** Clear the session and notify the UI to return to login. */
    fun forceSignOut() {
        session.clear()
        // With no buffer slot free or no collector, tryEmit drops the signal, so only an active
        // collector sees it.
        _signedOut.tryEmit(Unit)
    }

    // Mark the client as kicked and tear down the local session; does nothing when
    // not signed in.
    fun kickedOut() {
        // The guard means a second kick while already signed out neither sets the flag nor emits
        // again.
        if (!session.signedIn) return
        kicked = true
        forceSignOut()
    }

    // OkHttp client:
    //  • short connect timeout so a dead network surfaces as an error quickly.
    //  • retryOnConnectionFailure transparently retries stale pooled connections.
    //  • pingInterval keeps HTTP/2 connections alive.
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .dns(Ipv4First)                      // v4 first — see Ipv4First
        .pingInterval(25, TimeUnit.SECONDS)
        .build()
    internal val JSON = "application/json; charset=utf-8".toMediaType()

    /** User-agent: app name + Android version + device manufacturer and model, plus
     *  Tablet/Mobile. A tablet is detected by a smallest screen width ≥ 600dp; if that
     *  lookup fails it reads as Mobile. Computed once. */
    internal val agent: String by lazy {
        val tablet = runCatching {
            Resources.getSystem().configuration.smallestScreenWidthDp >= 600
        }.getOrDefault(false)
        val os = Build.VERSION.RELEASE
        "MiretoApp Native (Android $os; ${Build.MANUFACTURER} ${Build.MODEL}" + (if (tablet) "; Tablet" else "; Mobile") + ")"
    }

    /** Authorization header value for the current session token, or null when
     *  signed out. */
    fun authHeader(): String? = session.token?.let { "Bearer $it" }

    // --- verbs ---
    suspend fun get(path: String): JSONObject = call("GET", path, null)
    suspend fun post(path: String, body: JSONObject = JSONObject()): JSONObject = call("POST", path, body)
    suspend fun patch(path: String, body: JSONObject): JSONObject = call("PATCH", path, body)
    suspend fun delete(path: String): JSONObject = call("DELETE", path, null)
    suspend fun put(path: String, body: JSONObject = JSONObject()): JSONObject = call("PUT", path, body)

    private suspend fun call(method: String, path: String, body: JSONObject?): JSONObject =
        withContext(Dispatchers.IO) {
            val b = Request.Builder()
                .url(BASE_URL + path)
                .header("Accept", "application/json")
                .header("User-Agent", agent)
            session.token?.let { b.header("Authorization", "Bearer $it") }
            // OkHttp's method() rejects a null body for POST, PUT and PATCH, so those always send
            // at least "{}". GET and DELETE get no body unless one is passed.
            val rb = when {
                body != null -> body.toString().toRequestBody(JSON)
                method == "GET" || method == "DELETE" -> null
                else -> "{}".toRequestBody(JSON)
            }
            b.method(method, rb)
            val resp = try {
                http.newCall(b.build()).execute()
            } catch (e: IOException) {
                throw ApiError("network")
            }
            resp.use { r ->
                val text = r.body?.string()
                // An empty or unparseable body becomes an empty object, so a successful call with
                // no body returns {}.
                val json = runCatching { JSONObject(text ?: "") }.getOrDefault(JSONObject())

                // --- session revocation ---------------------------------------------
                // A 401 while signed in means the server revoked this token: drop the
                // session and notify the UI. A 401 whose body is {error:'kicked'} also
                // flags this client as kicked. /api/login is excluded.
                if (resp.code == 401 && !path.startsWith("/api/login") && session.signedIn) {
                    // The flag is set before forceSignOut emits, so a collector of signedOut
                    // already reads kicked as true.
                    if (json.optString("error") == "kicked") kicked = true
                    forceSignOut()
                }

                // Every non-2xx status throws, including a 401 that has just signed the session
                // out.
                if (!resp.isSuccessful) {
                    // Absent error keys fall back to "generic", and ifEmpty also maps an empty
                    // string there. A non-JSON body parses to an empty object and so reads as
                    // "generic".
                    val code = json.optString("error", "generic").ifEmpty { "generic" }
                    throw ApiError(code, json)
                }
                json
            }
        }

    companion object { private val BASE_URL get() = Hosts.rest }
}
