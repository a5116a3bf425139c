/*
 * Keeps the sign-in token, the current user and a device id in private shared preferences. set
 * writes the token and the user together. Each read goes back to the preferences, and the user is
 * rebuilt from its stored raw JSON, giving null if that fails to parse. clear removes the token
 * and the user but keeps the device id.
 */
package com.mireto.app.data

import android.content.Context
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/** Token + user storage. */
class Session(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("mz_session", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        private set(v) { prefs.edit().putString("token", v).apply() }

    var user: User?
        get() = prefs.getString("user", null)?.let { runCatching { User.from(JSONObject(it)) }.getOrNull() }
        private set(v) { prefs.edit().putString("user", v?.raw?.toString()).apply() }

    /** Stable per-device id, created and stored on first use. */
    val deviceId: String = prefs.getString("device", null) ?: run {
        // A prefix plus the 32 hex digits of a random UUID with its dashes removed, so 34
        // characters in all.
        val d = "a_" + UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString("device", d).apply(); d
    }

    val signedIn get() = !token.isNullOrEmpty()

    fun set(token: String, user: User) { this.token = token; this.user = user }
    fun updateUser(user: User) { this.user = user }
    fun clear() { prefs.edit().remove("token").remove("user").apply() }

    /** Language follows the phone, falling back to German. */
    val lang: String get() = Locale.getDefault().language.let { if (it == "ar") "ar" else if (it == "en") "en" else "de" }
}
