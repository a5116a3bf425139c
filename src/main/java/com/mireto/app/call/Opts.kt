package com.mireto.app.call

import android.content.Context
import android.content.SharedPreferences
import com.mireto.app.MzApp

/** Call feature flags kept in app-private SharedPreferences: saver and lite mode. */
object Opts {
    private fun sp(): SharedPreferences? = runCatching { MzApp.app.getSharedPreferences("", Context.MODE_PRIVATE) }.getOrNull()
    fun saver(): Boolean = sp()?.getBoolean("saver", false) ?: false
    fun lite(): Boolean = sp()?.getBoolean("lite", false) ?: false
    fun set(k: String, on: Boolean) { sp()?.edit()?.putBoolean(k, on)?.apply() }
    /** Persisted option by key; false when missing or unavailable. */
    fun get(k: String): Boolean = sp()?.getBoolean(k, false) ?: false
}
