package com.mireto.app.ui

import android.content.Context

/** Réglages locaux des bandeaux prière et météo. */
object CwSet {
    /**
     * This is the same "mz_ui" file as ChatLook, so keys must not clash with its keys.
     */
    private fun prefs(c: Context) = c.getSharedPreferences("mz_ui", Context.MODE_PRIVATE)
    /** activé par défaut quand la langue est l'arabe. */
    fun pray(c: Context) = prefs(c).getBoolean("cw_pray", I18n.lang == "ar")
    fun weather(c: Context) = prefs(c).getBoolean("cw_weather", true)
    /**
     * This does not bump ChatLook.ver, so callers must trigger any recomposition themselves.
     */
    fun set(c: Context, k: String, v: Boolean) { prefs(c).edit().putBoolean(k, v).apply() }
}
