package com.mireto.app.ui

import androidx.compose.runtime.MutableState

import com.mireto.app.MzApp
import com.mireto.app.data.str

internal suspend fun calendarTokenLoad(app: MzApp, feed: MutableState<String>) {
    // Any failure is swallowed, and the feed keeps its previous value.
    runCatching { val o = app.api.post("/api/me/calendar-token"); feed.value = o.str("feed") }
}
