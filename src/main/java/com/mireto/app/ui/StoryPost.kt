package com.mireto.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json

private suspend fun postStory(
    app: MzApp,
    onDone: () -> Unit,
    ctx: android.content.Context,
    img: MutableState<String?>,
    text: MutableState<String>,
    bg: MutableIntState,
    official: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        // A picked image makes a photo story; bg is sent only for text stories.
        val body = if (img.value != null) {
            json("kind" to "photo", "img" to img.value, "text" to text.value.trim())
        } else {
            json("kind" to "text", "text" to text.value.trim(), "bg" to STORY_BGS[bg.intValue])
        }
        if (official.value) body.put("official", true)
        app.api.post("/api/stories", body)
        onDone()
    } catch (e: ApiError) {
        toast(ctx, I18n.err(e.code))
    } finally {
        // Clears busy whatever the outcome, including exceptions other than ApiError, which still
        // propagate.
        busy.value = false
    }
}
