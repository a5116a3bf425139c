package com.mireto.app.ui

import androidx.compose.runtime.MutableState

import com.mireto.app.MzApp

internal suspend fun calendarTokenRemove(app: MzApp, feed: MutableState<String>) {
    // Feed clears only once the delete returns; failures leave it unchanged.
    runCatching { app.api.delete("/api/me/calendar-token"); feed.value = "" }
}
