package com.mireto.app.ui

import androidx.compose.runtime.MutableState

import com.mireto.app.MzApp
import com.mireto.app.data.str

internal suspend fun calendarTokenLoadAgain(app: MzApp, feed: MutableState<String>) {
    // Same request as the first load; failure silently keeps the old feed.
    runCatching { val o = app.api.post("/api/me/calendar-token"); feed.value = o.str("feed") }
}
