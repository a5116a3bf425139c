package com.mireto.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.app.MzApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.CalendarCardContent(
    scope: kotlinx.coroutines.CoroutineScope,
    app: MzApp,
    feed: MutableState<String>,
    manager: ClipboardManager,
    context: Context
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(T("cal_sub_title"), color = Mz.text, fontWeight = FontWeight.Bold)
        Text(T("cal_sub_hint"), color = Mz.muted, fontSize = 12.sp)
        // An empty feed means no link exists yet, so only the make-link button shows; any
        // non-empty value shows the link with its actions.
        if (feed.value.isNotEmpty()) {
            Text(feed.value, color = Mz.accent, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Reads feed.value at tap time, so the copied text is whatever link is shown then,
                // even after a renew.
                Pill(T("copy"), false, { manager.setText(AnnotatedString(feed.value)); toast(context, T("copied")) })
                // Renew and off run in scope, so the tap returns at once; each gets the feed state
                // itself, not its current value.
                Pill(T("cal_renew"), false, { scope.launch { renewCalendarLink(app, feed) } })
                Pill(T("cal_off"), false, { scope.launch { turnOffCalendarLink(app, feed) } })
            }
            // Steps are numbered from one: index 0 shows as "1.".
            listOf("cal_step1", "cal_step2", "cal_step3").forEachIndexed { i, k ->
                Text("${i + 1}. ${T(k)}", color = Mz.muted, fontSize = 12.sp)
            }
        } else BigBtn(T("cal_make_link"), onClick = { scope.launch { makeCalendarLink(app, feed) } })
    }
}
