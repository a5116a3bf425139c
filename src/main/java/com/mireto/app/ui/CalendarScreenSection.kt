package com.mireto.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import com.mireto.app.MzApp
import com.mireto.app.data.str
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun CalendarScreenSection(
    day: MutableState<Long?>,
    showSub: MutableState<Boolean>,
    month: MutableState<Int>,
    evs: MutableState<List<CalEv>?>,
    feed: MutableState<String>,
    scope: CoroutineScope,
    app: MzApp,
    clip: ClipboardManager,
    ctx: Context,
    open: (CalEv) -> Unit,
    ver: MutableIntState,
) {
    val evsList = evs.value
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        BigBtn("＋ ${T("create")}", Modifier.weight(1f)) {
            day.value = System.currentTimeMillis()
        }
        BigBtn("📅 ${T("cal_subscribe")}", Modifier.weight(1f), false) { showSub.value = !showSub.value }
    }

    // month holds year * 12 + zero-based month index
    MzCard(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
        // clear() zeroes the time fields, so the date is midnight on the 1st. For example, month
        // 24290 gives year 2024 and index 2 (March).
        CalendarCardContent(Calendar.getInstance().apply { clear(); set(month.value / 12, month.value % 12, 1) }, month, evs, day)
    }

    // The feed card stays shown while a feed value exists, even after the subscribe toggle is
    // turned off.
    if (showSub.value || feed.value.isNotEmpty()) {
        MzCard(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)) {
            CalendarFeedContent(scope, app, feed, clip, ctx)
        }
    }

    Sec(T("cal_upcoming"))
    // Events that have not ended and started at most three hours ago
    val soon = (evsList ?: emptyList())
        .filter { str(it.o, "status") != "ended" && it.at > System.currentTimeMillis() - 3 * 3600_000L }
        .take(12)
    // A null list means events have not loaded yet, so the updating notice is shown rather than
    // the empty one.
    if (evsList == null) Empty(T("updating"))
    else if (soon.isNotEmpty()) soon.forEach { ev -> CalRow(ev, open) { scope.launch { calendarEventOpen(app, ev, ver) } } }
    else Empty(T("cal_none"))
}
