/*
 * Builds a notification list from two cached JSON endpoints: missed calls, and calendar events due
 * within the next 24 hours. The two lists are merged and sorted by their "at" time, newest first.
 * Cached copies from JCache show at once; one launched effect then marks the screen seen and
 * refetches both, replacing each list only when its fetch succeeds. Each card picks its action by
 * shape: entries with a chatId are calls, and the rest are calendar entries routed by their mode.
 */
package com.mireto.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.app.data.bool
import com.mireto.app.data.long
import com.mireto.app.data.objects
import com.mireto.app.data.str

/** Notifications: missed calls and the next day's calendar entries, newest first. Opening marks them seen. */
@Composable
fun NotifScreen(onBack: () -> Unit, onDm: (String, Boolean) -> Unit, onRoom: (String) -> Unit, onCalendar: () -> Unit, onOpen: () -> Unit) {
    // Entries after the previous visit are marked new.
    val seen = remember { NotifSeen.at.value }
    // Starts from the cached reply, which may be null; the list then has no calls until the fetch
    // below fills it.
    var calls by remember { mutableStateOf(JCache.get("/api/me/calls")) }
    var cal by remember { mutableStateOf(JCache.get("/api/me/calendar")) }
    // Runs once while the screen stays composed. mark() runs after seen was captured above, so
    // this visit's highlights still use the previous time.
    LaunchedEffect(Unit) {
        NotifSeen.mark()
        // A failed fetch yields null and leaves the cached value on screen.
        runCatching { JCache.fetch("/api/me/calls") }.getOrNull()?.let { calls = it }
        runCatching { JCache.fetch("/api/me/calendar") }.getOrNull()?.let { cal = it }
    }
    val now = System.currentTimeMillis()
    // The window is inclusive. With now at 1,000,000, an event at 87,400,000 is shown, one a
    // millisecond later is not, and past events drop out. now is re-read on each recomposition.
    val items = (calls?.optJSONArray("calls").objects { it.takeIf { c -> c.bool("missed") } } +
        cal?.optJSONArray("events").objects { it.takeIf { e -> e.long("at") in now..now + 86_400_000L } })
        .sortedByDescending { it.long("at") }
    SubPage("Mireto", "🔔 " + T("notif_title"), onBack) {
        Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (items.isEmpty()) Empty(T("notif_none"))
            for (x in items) {
                // Only call entries carry chatId, and that field alone decides which branch of the
                // card applies.
                val call = x.has("chatId")
                // Opening an entry leaves this screen for its target.
                MzCard(Modifier.fillMaxWidth(), onClick = {
                    onOpen()
                    when {
                        call -> onDm(x.str("chatId"), x.bool("video"))
                        x.str("mode") == "own" -> onCalendar()
                        else -> onRoom(x.str("id"))
                    }
                }) {
                    Column(Modifier.padding(12.dp)) {
                        // Video calls get a camera glyph and voice calls a phone. Only calls newer
                        // than the remembered seen time are drawn in gold; calendar entries never
                        // are.
                        Text((if (call) (if (x.bool("video")) "🎥 " else "📞 ") + x.str("name") else "📅 " + x.str("title")),
                            color = if (call && x.long("at") > seen) Mz.gold else Mz.text, fontWeight = FontWeight.SemiBold)
                        Text((if (call) T("call_missed") + " · " else "") + fmtWhen(x.long("at")), color = Mz.muted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
