package com.mireto.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.app.MzApp
import com.mireto.app.data.long_
import com.mireto.app.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// وضع الاجتماعات: تشغيل فوري/إنشاء + الانضمام (كود الاجتماع أو الرابط) + قوائم اجتماعاتي والاجتماعات العامة.
internal class MeetingsScreenLambda(
    private val prefs: SharedPreferences,
    private val ok: (JSONObject) -> Boolean,
    private val onCalendar: () -> Unit,
    private val onNewMeeting: (startNow: Boolean) -> Unit,
    private val creating: MutableState<Boolean>,
    private val joinCode: (String) -> Unit,
    private val code: MutableState<String>,
    private val kind: MutableState<String>,
    private val mine: MutableState<List<JSONObject>?>,
    private val openRoom: (String) -> Unit,
    private val scope: CoroutineScope,
    private val app: MzApp,
    private val ctx: Context,
    private val ver: MutableIntState,
    private val showOld: MutableState<Boolean>,
    private val pub: MutableState<JSONObject>,
) {
    @Composable
    fun Content() {
        // الأزرار الرئيسية: تشغيل فوري / إنشاء
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BigBtn("🎥 " + T("ca_now"), Modifier.weight(1f)) { onNewMeeting(true) }
            BigBtn("＋ " + T("create"), Modifier.weight(1f), false) { creating.value = true }
        }
        // انضمام سريع: كود/رابط
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Input is capped at 200 characters so pasted links cannot grow without limit.
            OutlinedTextField(code.value, { code.value = it.take(200) }, Modifier.weight(1f), singleLine = true, placeholder = { Text(T("meet_code_ph"), fontSize = 13.sp) })
            Spacer(Modifier.width(8.dp))
            BigBtn(T("join"), danger = false, enabled = code.value.isNotBlank()) {
                // يؤخذ الكود من آخر جزء في الرابط إن وُجد
                val c = code.value.trim().substringAfterLast("/").substringAfterLast("#").substringAfter("join/").trim()
                // A link ending in "/" or "#" leaves an empty code, so nothing is joined.
                if (c.isNotEmpty()) joinCode(c)
            }
        }
        // التبويب
        KindRow(kind.value) { kind.value = it; prefs.edit().putString("mt_kind", it).apply() }
        val list = mine.value
        // Null means the list has not loaded yet, which is different from an empty list.
        if (list == null) Empty(T("updating"))
        else {
            // Read once so every card in this pass is split against the same 24-hour cutoff.
            val now = System.currentTimeMillis()
            val filtered = list.filter { ok(it) }
            val upcoming = filtered.filter { it.str("status") != "ended" }
                .sortedWith(compareByDescending<JSONObject> { it.str("status") == "live" }.thenBy { startTime(it) })
            val ended = filtered.filter { it.str("status") == "ended" }
                .sortedByDescending { it.long_("endedAt").takeIf { t -> t > 0 } ?: it.long_("createdAt") }
            val recent = ended.filter { (it.long_("endedAt").takeIf { t -> t > 0 } ?: it.long_("createdAt")) > now - 86_400_000L } // آخر 24 ساعة
            // Recent and older never overlap, and together they hold every ended meeting.
            val older = ended - recent.toSet() // الأقدم (لعرضها عند الضغط)
            Sec("📅 " + T("mt_next"), upcoming.size)
            if (upcoming.isEmpty()) Empty(T("mt_none_next"))
            upcoming.forEach { ev -> EventCard(ev, { openRoom(ev.str("id")) }, hostAction(scope, app, ctx, ver, ev)) }
            Sec("🕘 " + T("mt_recent"), recent.size)
            if (recent.isEmpty()) Empty(T("mt_none_recent"))
            recent.forEach { ev -> EventCard(ev, { openRoom(ev.str("id")) }, hostAction(scope, app, ctx, ver, ev)) }
            if (older.isNotEmpty()) {
                if (showOld.value) {
                    Sec(T("mt_older"))
                    older.forEach { ev -> EventCard(ev, { openRoom(ev.str("id")) }, hostAction(scope, app, ctx, ver, ev)) }
                } else {
                    // Older meetings stay hidden behind a count until tapped; nothing here hides
                    // them again.
                    TextButton({ showOld.value = true }, Modifier.padding(horizontal = 8.dp)) { Text(T("mt_older") + " (" + older.size + ")") }
                }
            }
            TextButton(onCalendar, Modifier.padding(horizontal = 8.dp)) { Text("➕ " + T("mt_pick_time")) }
            // عام
            val live = pub.value.optJSONArray("live")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }?.filter { ok(it) } ?: emptyList()
            // Public upcoming is capped at 6, while live is not; entries that are not objects are
            // dropped.
            val up = pub.value.optJSONArray("upcoming")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }?.filter { ok(it) }?.take(6) ?: emptyList()
            Sec("🌍 " + T("mt_public"), live.size + up.size)
            Text("● " + T("live_now"), Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = Mz.danger, fontWeight = FontWeight.Bold)
            if (live.isEmpty()) Empty(T("none_live"))
            // Public cards get no delete action, even for the host.
            live.forEach { ev -> EventCard(ev, { openRoom(ev.str("id")) }) }
            Text(T("upcoming"), Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = Mz.text, fontWeight = FontWeight.Bold)
            if (up.isEmpty()) Empty(T("none_upcoming"))
            up.forEach { ev -> EventCard(ev, { openRoom(ev.str("id")) }) }
        }
    }

    /**
     * Uses the scheduled time when it parses to a positive value, otherwise the creation time.
     */
    private fun startTime(ev: JSONObject): Long = isoMs(ev.str("scheduledAt")).takeIf { it > 0 } ?: ev.long_("createdAt")

    // إجراء الحذف متاح للمضيف فقط
    private fun hostAction(scope: CoroutineScope, app: MzApp, context: Context, ver: MutableIntState, ev: JSONObject): (() -> Unit)? {
        // Returning null leaves the card without a delete action.
        if (ev.str("role") != "host") return null
        return { scope.launch { deleteMeeting(app, ev, context, ver) } }
    }
}
