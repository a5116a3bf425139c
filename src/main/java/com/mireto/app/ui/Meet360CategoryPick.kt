package com.mireto.app.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class Meet360CategoryPick(
    private val k: String,
    private val prefs: SharedPreferences,
    private val catState: MutableState<String>,
) : () -> Unit {
    /**
     * Selects `k` and persists it under `cat`; apply() writes asynchronously.
     */
    override fun invoke() {
        catState.value = k
        prefs.edit()
            .putString("cat", k)
            .apply()
    }
}
