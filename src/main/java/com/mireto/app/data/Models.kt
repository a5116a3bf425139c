package com.mireto.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * The ONE server setting: the JVM property `mireto.server` (e.g. http://127.0.0.1:8080) points every
 * host the app names at that server; unset = the app's own hosts.
 */
object Hosts {
    private fun or(own: String) = System.getProperty("mireto.server")?.trimEnd('/')?.ifEmpty { null } ?: own
    val rest get() = or("https://chat-server.example")   // Api
    val app get() = or("https://app.example")            // BASE, media upload
    val story get() = or("https://api.example")          // story upload
    val chat get() = or("https://chat.example")          // hub socket: ws(chat) + "/ws"
    val call get() = ws(or("wss://chat.example")) + "/call" // call signalling socket
    val portal get() = or("https://portal.example")      // web portal
    /** http(s)://… → ws(s)://… */
    fun ws(url: String) = url.replaceFirst(Regex("^http"), "ws")
}

val BASE get() = Hosts.app

/**
 * A JSON null reads as "" here, not as whatever text optString would give for it.
 */
fun JSONObject.str(k: String) = if (has(k) && !isNull(k)) optString(k, "") else ""
fun JSONObject.strOrNull(k: String) = if (has(k) && !isNull(k)) optString(k, "").ifEmpty { null } else null
fun JSONObject.long(k: String) = if (has(k) && !isNull(k)) optLong(k, 0L) else 0L
fun JSONObject.bool(k: String) = if (has(k) && !isNull(k)) optBoolean(k, false) else false

fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    val out = mutableListOf<String>()
    for (i in 0 until length()) { val v = optString(i, null); if (v != null) out += v }
    return out
}

fun <T> JSONArray?.objects(f: (JSONObject) -> T?): List<T> {
    if (this == null) return emptyList()
    val out = mutableListOf<T>()
    for (i in 0 until length()) { val o = optJSONObject(i) ?: continue; f(o)?.let { out += it } }
    return out
}

/** Turns a server-relative path into an absolute URL. */
fun abs(url: String): String {
    if (url.isEmpty()) return url
    return if (url.startsWith("http")) url else BASE + url
}
