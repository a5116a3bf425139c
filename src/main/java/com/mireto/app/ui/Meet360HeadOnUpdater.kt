package com.mireto.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Turns `headOn` on while the list is scrolled to the top. */
internal class Meet360HeadOnUpdater(
    private val atTop: State<Boolean>,
    private val headOn: MutableState<Boolean>,
) {

    suspend fun run() {
        // Only ever sets true; leaving the top does not switch it off here.
        if (atTop.value) headOn.value = true
    }
}
