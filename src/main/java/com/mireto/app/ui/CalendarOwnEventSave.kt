package com.mireto.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal suspend fun calendarOwnEventSave(
    app: MzApp,
    title: String,
    at: Long,
    dur: Int,
    ctx: Context,
    day: MutableState<Long?>,
    ver: MutableIntState,
) {
    try {
        app.api.post(
            "/api/me/events", json(
                "title" to title,
                "start" to SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(Date(at)),
                "durationMin" to dur,
            )
        )
        toast(ctx, "✓ ${T("cal_own_saved")}")
        // This runs only after a successful post. On ApiError, day keeps its value, and exceptions
        // other than ApiError propagate.
        day.value = null
        ver.intValue++
    } catch (e: ApiError) {
        toast(ctx, I18n.err(e.code))
    }
}
