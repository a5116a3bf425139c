/*
 * Tracks when notifications were last seen, as epoch milliseconds exposed through a StateFlow. The
 * value is loaded from preferences at first use, or 0 if it is absent or unreadable.
 */
package com.mireto.app.ui

import android.content.Context
import com.mireto.app.MzApp
import kotlinx.coroutines.flow.MutableStateFlow

// وقت آخر قراءة للإشعارات.
object NotifSeen {
    val at = MutableStateFlow(runCatching {
        MzApp.app.getSharedPreferences("mz_ui", Context.MODE_PRIVATE).getLong("notif_seen", 0L)
    }.getOrDefault(0L))

    fun mark() {
        val now = System.currentTimeMillis()
        runCatching {
            MzApp.app.getSharedPreferences("mz_ui", Context.MODE_PRIVATE).edit().putLong("notif_seen", now).apply()
        }
        // The flow is updated even if the preference write threw, so observers see the new time
        // for this session.
        at.value = now
    }
}
