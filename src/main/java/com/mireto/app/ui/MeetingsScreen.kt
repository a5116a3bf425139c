/*
 * Compose screens for meetings: a hub that lists the user's meetings and the public ones, a form
 * that creates a meeting, and a page that lists only public meetings. MeetingsScreen owns all the
 * state and loads it from the server. It passes the state holders to MeetingsContent, which
 * filters the meetings by the chosen kind and sorts them into upcoming, recent and older groups.
 * The ver counter drives reloading: the load effect is keyed on it, and a host's delete increments
 * it, so the lists reload after every successful delete. EventCard draws each entry, and isoMs
 * turns the "yyyy-MM-ddTHH:mm" start strings into epoch milliseconds.
 */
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.ui.platform.LocalContext
import java.text.SimpleDateFormat
import java.util.Locale
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.long
import com.mireto.app.data.objects
import com.mireto.app.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Meetings: start now, create, join by code or link, my meetings and the public ones. */
@Composable
fun MeetingsScreen(
    onBack: () -> Unit,
    onOpenRoom: (String) -> Unit,
    onJoin: (String) -> Unit,
    onSchedule: (Boolean) -> Unit,
    onPlan: (String) -> Unit,
    onCalendar: () -> Unit,
) {
    val ctx = LocalContext.current
    val app = MzApp.app
    // The preferences are remembered so they are opened only once, not on every recomposition. The
    // kind tab is restored from "mt_kind"; the empty string is the "all" tab in KINDS.
    val prefs = remember { ctx.getSharedPreferences("mz_ui", Context.MODE_PRIVATE) }
    val kind = remember { mutableStateOf(prefs.getString("mt_kind", "") ?: "") }
    // Null means "not loaded yet" and shows the updating placeholder. If the first load fails,
    // runCatching swallows the error, so the value stays null.
    val mine = remember { mutableStateOf<List<JSONObject>?>(null) }
    // This starts as an empty object, so optJSONArray finds nothing and the public lists stay
    // empty until the server answers.
    val pub = remember { mutableStateOf(JSONObject()) }
    val code = remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }
    val showOld = remember { mutableStateOf(false) }
    // This is a reload counter. Any increment, such as the one deleteMeeting makes, restarts the
    // LaunchedEffect below.
    val ver = remember { mutableIntStateOf(0) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // The two loads sit in separate runCatching blocks, so one failing request does not stop the
    // other. A failed load keeps the previous value.
    LaunchedEffect(ver.intValue) {
        runCatching { mine.value = app.api.get("/api/meetings").optJSONArray("meetings").objects { it } }
        runCatching { pub.value = app.api.get("/api/meetings/public") }
    }
    SubPage("Mireto", "🎥 " + T("nav_meetings"), onBack) {
        Column {
            // The predicate passes every meeting when no kind is picked; otherwise a meeting
            // passes only if its "kind" equals the tab. The same predicate filters both the user's
            // list and the public lists.
            MeetingsContent(prefs, { kind.value.isEmpty() || it.str("kind") == kind.value }, onCalendar, onSchedule, creating,
                onJoin, code, kind, mine, onOpenRoom, scope, app, ctx, ver, showOld, pub).Content()
        }
    }
    // "Create": plan one of the portal's kinds, or schedule a meeting here.
    if (creating.value) AlertDialog(
        onDismissRequest = { creating.value = false },
        confirmButton = { TextButton({ creating.value = false; onSchedule(false) }) { Text(T("mt_schedule")) } },
        dismissButton = { TextButton({ creating.value = false }) { Text(T("cancel")) } },
        text = {
            Column {
                // Each entry of PLAN_KINDS becomes one button labelled by its "plan_<kind>" text.
                // The button closes the dialog and hands the kind to onPlan.
                PLAN_KINDS.forEach { k -> TextButton({ creating.value = false; onPlan(k) }) { Text(T("plan_$k")) } }
            }
        },
    )
}

/**
 * These are the kinds offered in the Create dialog.
 */
private val PLAN_KINDS = listOf("meeting", "webinar", "event", "class")
/**
 * These are the tabs shown by KindRow; the empty string is the "all" tab.
 */
private val KINDS = listOf("", "meeting", "conference")

/** Tabs over the meeting kinds ("" = all). */
@Composable
fun KindRow(kind: String, onPick: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Every tab gets weight 1, so the tabs share the row evenly. A tab is selected only when
        // its value equals kind exactly.
        KINDS.forEach { k -> Seg(if (k.isEmpty()) T("all") else T("mk_$k"), kind == k, Modifier.weight(1f)) { onPick(k) } }
    }
}

/** A meeting card: title, time, live mark and code; delete only where [onDelete] is given. */
@Composable
fun EventCard(ev: JSONObject, onOpen: () -> Unit, onDelete: (() -> Unit)? = null) {
    MzCard(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp), RoundedCornerShape(16.dp), onClick = onOpen) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(ev.str("title"), color = Mz.text, fontWeight = FontWeight.SemiBold)
                // The shown time is scheduledAt when it parses to a positive value; otherwise it
                // falls back to the "at" field.
                val at = isoMs(ev.str("scheduledAt")).takeIf { it > 0 } ?: ev.long("at")
                // Empty parts are dropped, so a meeting with no host name shows just its time,
                // with no dangling " · ".
                Text(listOf(fmtWhen(at), ev.str("hostName")).filter { it.isNotEmpty() }.joinToString(" · "), color = Mz.muted, fontSize = 12.sp)
            }
            // The live chip appears only for status "live".
            if (ev.str("status") == "live") Chip("● " + T("live_now"), background = Mz.danger.copy(alpha = .2f), textColor = Mz.danger)
            // The delete icon appears only when a handler is given. The public lists never pass
            // one, and hostAction gives one only to hosts.
            if (onDelete != null) IconButton(onDelete) { Icon(Icons.Outlined.Delete, T("delete"), tint = Mz.muted) }
        }
    }
}

/** "yyyy-MM-ddTHH:mm" in local time to epoch ms; 0 when empty or unreadable. */
fun isoMs(iso: String): Long =
    runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).parse(iso.take(16))!!.time }.getOrDefault(0L)

/** The host deletes a meeting; the list reloads. */
internal suspend fun deleteMeeting(app: MzApp, ev: JSONObject, ctx: Context, ver: androidx.compose.runtime.MutableIntState) {
    // ver is incremented only after the server accepts the delete, which reloads the lists. Only
    // ApiError is caught and shown as a toast.
    try { app.api.delete("/api/meetings/${ev.str("id")}"); ver.intValue++ } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) }
}

// وضع الاجتماعات: تشغيل فوري/إنشاء + الانضمام (كود الاجتماع أو الرابط) + قوائم اجتماعاتي والاجتماعات العامة.
internal class MeetingsContent(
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
    /**
     * Content reads the MutableState holders that MeetingsScreen remembers. Because of that, any
     * change to them, such as kind, mine, pub or showOld, recomposes this content.
     */
    @Composable
    fun Content() {
        // الأزرار الرئيسية: تشغيل فوري / إنشاء
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // "Start now" calls onNewMeeting(true). "Create" only sets creating, which opens the
            // dialog in MeetingsScreen.
            BigBtn("🎥 " + T("ca_now"), Modifier.weight(1f)) { onNewMeeting(true) }
            BigBtn("＋ " + T("create"), Modifier.weight(1f), false) { creating.value = true }
        }
        // انضمام سريع: كود/رابط
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The input is capped at 200 characters.
            OutlinedTextField(code.value, { code.value = it.take(200) }, Modifier.weight(1f), singleLine = true, placeholder = { Text(T("meet_code_ph"), fontSize = 13.sp) })
            Spacer(Modifier.width(8.dp))
            // The button is enabled only when the input is not blank. The code is whatever follows
            // the last "/", then the last "#", then "join/". For example, "room#ABC" has no "/",
            // so it becomes "ABC" after the "#" step.
            BigBtn(T("join"), danger = false, enabled = code.value.isNotBlank()) {
                // يؤخذ الكود من آخر جزء في الرابط إن وُجد
                val c = code.value.trim().substringAfterLast("/").substringAfterLast("#").substringAfter("join/").trim()
                // Input that ends in "/" trims down to an empty code, so nothing is joined.
                if (c.isNotEmpty()) joinCode(c)
            }
        }
        // التبويب
        KindRow(kind.value) { kind.value = it; prefs.edit().putString("mt_kind", it).apply() }
        // The list is null until the first successful load.
        val list = mine.value
        if (list == null) Empty(T("updating"))
        else {
            val now = System.currentTimeMillis()
            val filtered = list.filter { ok(it) }
            // Meetings that are not ended count as upcoming. Live ones come first, because the
            // descending Boolean sort puts true first. The rest follow by startTime, earliest
            // first.
            val upcoming = filtered.filter { it.str("status") != "ended" }
                .sortedWith(compareByDescending<JSONObject> { it.str("status") == "live" }.thenBy { startTime(it) })
            val ended = filtered.filter { it.str("status") == "ended" }
                .sortedByDescending { it.long("endedAt").takeIf { t -> t > 0 } ?: it.long("createdAt") }
            // A meeting counts as recent if it ended (or was created) within 86_400_000 ms, which
            // is 24 hours, before now.
            val recent = ended.filter { (it.long("endedAt").takeIf { t -> t > 0 } ?: it.long("createdAt")) > now - 86_400_000L } // آخر 24 ساعة
            // Older meetings are the ended ones that are not recent. The subtraction removes the
            // very objects that were put in recent.
            val older = ended - recent.toSet() // الأقدم (لعرضها عند الضغط)
            Sec("📅 " + T("mt_next"), upcoming.size)
            if (upcoming.isEmpty()) Empty(T("mt_none_next"))
            upcoming.forEach { ev -> EventCard(ev, { openRoom(ev.str("id")) }, hostAction(scope, app, ctx, ver, ev)) }
            Sec("🕘 " + T("mt_recent"), recent.size)
            if (recent.isEmpty()) Empty(T("mt_none_recent"))
            recent.forEach { ev -> EventCard(ev, { openRoom(ev.str("id")) }, hostAction(scope, app, ctx, ver, ev)) }
            // Older meetings stay hidden behind a button that shows their count. showOld is
            // remembered in MeetingsScreen, so once opened the section stays open across reloads.
            if (older.isNotEmpty()) {
                if (showOld.value) {
                    Sec(T("mt_older"))
                    older.forEach { ev -> EventCard(ev, { openRoom(ev.str("id")) }, hostAction(scope, app, ctx, ver, ev)) }
                } else {
                    TextButton({ showOld.value = true }, Modifier.padding(horizontal = 8.dp)) { Text(T("mt_older") + " (" + older.size + ")") }
                }
            }
            TextButton(onCalendar, Modifier.padding(horizontal = 8.dp)) { Text("➕ " + T("mt_pick_time")) }
            // عام
            val live = pub.value.optJSONArray("live")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }?.filter { ok(it) } ?: emptyList()
            // At most 6 public upcoming meetings are shown.
            val up = pub.value.optJSONArray("upcoming")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }?.filter { ok(it) }?.take(6) ?: emptyList()
            Sec("🌍 " + T("mt_public"), live.size + up.size)
            Text("● " + T("live_now"), Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = Mz.danger, fontWeight = FontWeight.Bold)
            if (live.isEmpty()) Empty(T("none_live"))
            // Public cards get no delete handler.
            live.forEach { ev -> EventCard(ev, { openRoom(ev.str("id")) }) }
            Text(T("upcoming"), Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = Mz.text, fontWeight = FontWeight.Bold)
            if (up.isEmpty()) Empty(T("none_upcoming"))
            up.forEach { ev -> EventCard(ev, { openRoom(ev.str("id")) }) }
        }
    }

    /**
     * This key is used only for sorting upcoming meetings. Its fallback is createdAt, unlike
     * EventCard, which falls back to "at".
     */
    private fun startTime(ev: JSONObject): Long = isoMs(ev.str("scheduledAt")).takeIf { it > 0 } ?: ev.long("createdAt")

    // إجراء الحذف متاح للمضيف فقط
    private fun hostAction(scope: CoroutineScope, app: MzApp, context: Context, ver: MutableIntState, ev: JSONObject): (() -> Unit)? {
        // Only a meeting whose role is "host" gets a delete handler, so every other card shows no
        // delete icon.
        if (ev.str("role") != "host") return null
        // The delete runs in the screen's coroutine scope, so it is tied to the composition that
        // launched it.
        return { scope.launch { deleteMeeting(app, ev, context, ver) } }
    }
}

/** New meeting: a title and a start time (prefilled from the calendar, or now), created on the server. */
@Composable
fun NewMeetingScreen(instant: Boolean, prefillAt: Long?, onBack: () -> Unit, onCreated: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    // The start field is prefilled from prefillAt or the current time, in the same local-time
    // pattern that isoMs reads.
    val start = remember { mutableStateOf(SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(java.util.Date(prefillAt ?: System.currentTimeMillis()))) }
    val public = remember { mutableStateOf(false) }
    SubPage(T("nav_meetings"), if (instant) "🎥 " + T("ca_now") else "＋ " + T("mt_schedule"), onBack) {
        Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The title is capped at 120 characters.
            OutlinedTextField(title.value, { title.value = it.take(120) }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text(T("mt_title")) })
            // The start field is shown only for scheduled meetings. It is capped at 16 characters,
            // the length of the pattern's output.
            if (!instant) OutlinedTextField(start.value, { start.value = it.take(16) }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("yyyy-MM-ddTHH:mm") })
            Row(verticalAlignment = Alignment.CenterVertically) {
                androidx.compose.material3.Checkbox(public.value, { public.value = it })
                Text(T("mt_public"), color = Mz.text)
            }
            BigBtn(T("create"), Modifier.fillMaxWidth()) {
                scope.launch {
                    try {
                        // The kind is always "meeting", whichever kind tab is open.
                        val body = com.mireto.app.data.json("title" to title.value.trim(), "kind" to "meeting", "public" to public.value)
                        // An instant meeting sends now=true and no start. A scheduled one sends
                        // the start text exactly as typed, with no check here.
                        if (instant) body.put("now", true) else body.put("start", start.value)
                        // The new id is read from the response's "meeting" object and passed to
                        // onCreated. Only ApiError is caught, and it is shown as a toast.
                        onCreated(MzApp.app.api.post("/api/meetings", body).getJSONObject("meeting").str("id"))
                    } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) }
                }
            }
        }
    }
}

/** Discover: the public meetings, live and upcoming, to open. */
@Composable
fun DiscoverScreen(onBack: () -> Unit, onOpen: (String) -> Unit) {
    // Null shows the updating placeholder. A failed load leaves it null.
    val pub = remember { mutableStateOf<JSONObject?>(null) }
    // The key is Unit, so the list loads once per composition and is never reloaded on this page.
    LaunchedEffect(Unit) { runCatching { pub.value = MzApp.app.api.get("/api/meetings/public") } }
    SubPage(T("nav_meetings"), "🌍 " + T("mt_public"), onBack) {
        Column {
            val p = pub.value
            if (p == null) Empty(T("updating"))
            else {
                // Live meetings are listed before upcoming ones. Unlike MeetingsContent, this page
                // applies no kind filter and no cap of 6.
                val all = p.optJSONArray("live").objects { it } + p.optJSONArray("upcoming").objects { it }
                if (all.isEmpty()) Empty(T("none_upcoming"))
                all.forEach { ev -> EventCard(ev, { onOpen(ev.str("id")) }) }
            }
        }
    }
}
