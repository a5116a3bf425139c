package com.mireto.app.ui

import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.json

// Posts a new job from the form fields, then clears them.
internal suspend fun createJob(app: MzApp, titleState: MutableState<String>, kindState: MutableState<String>, placeState: MutableState<String>, textState: MutableState<String>) {
    app.api.post("/api/admin/jobs", json("title" to titleState.value, "kind" to kindState.value,
        "place" to placeState.value, "text" to textState.value))
    // Fields clear only after post returns; if it throws, the form keeps its input for another
    // try.
    titleState.value = ""
    kindState.value = ""
    placeState.value = ""
    textState.value = ""
}
