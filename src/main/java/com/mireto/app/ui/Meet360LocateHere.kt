package com.mireto.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/** Resolves the current position once, if it is not known yet, and stores it in `here`. */
internal class Meet360LocateHere(
    private val ctx: Context,
    private val hereState: MutableState<Here?>,
) {

    suspend fun run() {
        // Does nothing if a position is stored; `here` changes only when locate reports success.
        if (hereState.value == null) Place.locate(ctx) { ok -> if (ok) hereState.value = Place.get(ctx) }
    }
}
