package com.mireto.app.ui

import androidx.compose.runtime.MutableIntState
import com.mireto.app.MzApp
import com.mireto.app.data.str

internal suspend fun deleteCalendarEvent(app: MzApp, ev: CalEv, ver: MutableIntState) {
    // Any failure is swallowed; ver is still bumped, so observers refresh either way.
    runCatching { app.api.delete("/api/me/events/${str(ev.o, "id")}") }
    ver.intValue = ver.intValue + 1
}
