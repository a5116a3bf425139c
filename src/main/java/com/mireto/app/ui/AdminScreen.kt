package com.mireto.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.bool
import com.mireto.app.data.json
import com.mireto.app.data.long
import com.mireto.app.data.objects
import com.mireto.app.data.str
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Admin area: the device's last crash, reports, support tickets, jobs and self-tests. */
@Composable
fun AdminScreen(onBack: () -> Unit) {
    val app = MzApp.app
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumped after each mutation; the lists reload on every change.
    val ver = remember { mutableIntStateOf(0) }
    val act: (suspend () -> Unit) -> Unit = { f -> scope.launch { act(ctx, ver, f) } }
    var reports by remember { mutableStateOf(emptyList<JSONObject>()) }
    var tickets by remember { mutableStateOf(emptyList<JSONObject>()) }
    var jobs by remember { mutableStateOf(emptyList<JSONObject>()) }
    val crash = remember { File(ctx.filesDir, "crash.txt").takeIf { it.exists() }?.readText() }
    val title = remember { mutableStateOf("") }; val kind = remember { mutableStateOf("") }
    val place = remember { mutableStateOf("") }; val text = remember { mutableStateOf("") }
    val mailMsg = remember { mutableStateOf("") }; val pushMsg = remember { mutableStateOf("") }
    LaunchedEffect(ver.intValue) {
        // The server refuses non-admins; that error is shown once.
        try {
            reports = app.api.get("/api/admin/reports").optJSONArray("reports").objects { it }
            tickets = app.api.get("/api/admin/support").optJSONArray("tickets").objects { it }
            jobs = app.api.get("/api/jobs").optJSONArray("jobs").objects { it }
        } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) }
    }
    SubPage("Mireto", "🛡 " + T("adm_title"), onBack) {
        Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (crash != null) MzCard(Modifier.fillMaxWidth()) { AdminCrash(ctx, crash) }
            Sec(T("adm_reports"), reports.size)
            if (reports.isEmpty()) Empty(T("adm_none"))
            for (x in reports) MzCard(Modifier.fillMaxWidth()) { ReportCard(x, act, app) }
            Sec(T("adm_support"), tickets.size)
            if (tickets.isEmpty()) Empty(T("adm_none"))
            for (x in tickets) MzCard(Modifier.fillMaxWidth()) { SupportCard(x, ctx, act, app) }
            Sec(T("adm_jobs"), jobs.size)
            for (j in jobs) MzCard(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(j.str("title") + " · " + j.str("place"), color = Mz.text, modifier = Modifier.weight(1f))
                    Pill("🗑 " + T("delete"), false) { act { deleteJob(app, j) } }
                }
            }
            for ((s, k) in listOf(title to "job_title", kind to "job_kind", place to "job_place", text to "job_text"))
                OutlinedTextField(s.value, { s.value = it }, Modifier.fillMaxWidth(), label = { Text(T(k)) })
            BigBtn(T("create"), Modifier.fillMaxWidth(), enabled = title.value.isNotBlank()) {
                act { createJob(app, title, kind, place, text) }
            }
            Sec(T("adm_tests"))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Pill("✉ " + T("adm_mail"), false) { scope.launch { sendMailTest(app, mailMsg) } }
                Pill("🔔 " + T("adm_push"), false) { scope.launch { sendPushTest(app, pushMsg) } }
            }
            if (mailMsg.value.isNotEmpty()) Text(mailMsg.value, color = Mz.muted, fontSize = 12.sp)
            if (pushMsg.value.isNotEmpty()) Text(pushMsg.value, color = Mz.muted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun ColumnScope.ReportCard(x: JSONObject, act: (suspend () -> Unit) -> Unit, app: MzApp) {
    val id = x.str("id")
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Chip(x.str("kind") + " · " + T("rp_r_" + x.str("reason")))
            // weight(1f) lets the name take the leftover width and clip to one line, keeping the
            // chips visible.
            Text(x.str("targetName"), color = Mz.text, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
            if (x.bool("targetSuspended")) Chip(T("rp_suspended"), background = Mz.danger)
        }
        Text(x.str("byName") + " · " + fmtWhen(x.long("at")), color = Mz.muted, fontSize = 11.sp)
        if (x.str("text").isNotEmpty()) Text(x.str("text"), color = Mz.text, fontSize = 13.sp)
        if (x.str("why").isNotEmpty()) Text("„" + x.str("why") + "“", color = Mz.muted, fontSize = 12.sp)
        // Only the exact status "open" gets the three action pills. Any other value, empty
        // included, shows a status chip instead.
        if (x.str("status") == "open") {
            Row(Modifier.horizontalScrollSafe(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each pill passes its suspend call to act instead of running it here.
                Pill(T("rp_a_dismiss"), false) { act { dismissReport(app, id) } }
                Pill("🗑 " + T("rp_a_remove"), false) { act { app.removeReport(id) } }
                Pill("🚫 " + T("rp_a_suspend"), false) { act { app.suspendReport(id) } }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Chip(T("rp_s_" + x.str("status")))
                // Unsuspend appears only on closed requests whose target is still suspended.
                if (x.bool("targetSuspended")) Pill(T("rp_a_unsuspend"), false) { act { app.unsuspendReport(id) } }
            }
        }
    }
}

// One support card: ticket message + actions.
@Composable
private fun ColumnScope.SupportCard(obj: JSONObject, ctx: Context, act: (suspend () -> Unit) -> Unit, app: MzApp) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The chip key is the topic prefixed with "sup_", e.g. topic "billing" gives
            // "sup_billing".
            Chip(T("sup_" + obj.str("topic")))
            Text(obj.str("name"), color = Mz.text, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        // With no email this line starts with the " · " separator.
        Text(obj.str("email") + " · " + fmtWhen(obj.long("at")),
            color = Mz.muted, fontSize = 11.sp)
        Text(obj.str("text"), color = Mz.text, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Reply appears only with an email; the subject is URI-encoded, so spaces become
            // %20 in the mailto link.
            if (obj.str("email").isNotEmpty()) Pill("✉ " + T("reply"), false, onClick = {
                openUrl(ctx, "mailto:" + obj.str("email") + "?subject=" + Uri.encode("Sample App Support"))
            })
            // Any status but "done" counts as open, so the toggle always sends the opposite
            // state.
            val done = obj.str("status") == "done"
            Pill(if (done) T("sup_reopen") else "✓ " + T("sup_done"), !done, onClick = {
                act { app.api.patch("/api/admin/support/" + obj.str("id"), json("status" to if (done) "open" else "done")) }
            })
        }
    }
}

/** Crash-Block: zeigt den gespeicherten Absturzbericht (auf 1500 Zeichen gekürzt) mit
 *  Buttons zum Kopieren und zum Löschen der Datei crash.txt. */
@Composable
private fun ColumnScope.AdminCrash(ctx: Context, crash: String) {
    Column(Modifier.padding(12.dp)) {
        Text("⚠ App-Absturz (dieses Handy)", fontWeight = FontWeight.Bold, color = Mz.danger)
        // Only the display is cut to 1500 characters, while Copy puts the full crash text on the
        // clipboard.
        Text(crash.take(1500), color = Mz.muted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The clipboard is read here in composition because composition locals cannot be read
            // inside the click lambdas.
            val clip = LocalClipboardManager.current
            Pill(T("copy"), false) {
                clip.setText(AnnotatedString(crash)); toast(ctx, T("copied"))
            }
            Pill(T("delete"), false) {
                // Deleting the file does not change the crash text shown here, since it comes from
                // the parameter.
                File(ctx.filesDir, "crash.txt").delete(); toast(ctx, "✓")
            }
        }
    }
}

/** Wrap an admin mutation with refresh + error toast. */
internal suspend fun act(ctx: Context, ver: MutableIntState, f: suspend () -> Unit) {
    // A failed mutation shows its error and returns before bumping the version, so nothing
    // refreshes.
    try { f() } catch (e: ApiError) { toast(ctx, I18n.err(e.code)); return }
    ver.intValue++
}

/** Verwirft eine Meldung (action = dismiss). */
suspend fun dismissReport(app: MzApp, id: String) {
    // Nothing is caught here, so exceptions from post reach the caller.
    app.api.post("/api/admin/reports/$id", json("action" to "dismiss"))
}

/**
 * Same endpoint as suspend and unsuspend; only the action value differs.
 */
suspend fun MzApp.removeReport(id: String) {
    api.post("/api/admin/reports/$id", json("action" to "remove"))
}

/**
 * Paired with unsuspendReport; both post to this same report endpoint.
 */
suspend fun MzApp.suspendReport(id: String) {
    api.post("/api/admin/reports/$id", json("action" to "suspend"))
}

/**
 * Counterpart of suspendReport: same path and id, action set to unsuspend.
 */
suspend fun MzApp.unsuspendReport(id: String) {
    api.post("/api/admin/reports/$id", json("action" to "unsuspend"))
}

// Posts a new job from the form fields, then clears them.
internal suspend fun createJob(app: MzApp, titleState: MutableState<String>, kindState: MutableState<String>, placeState: MutableState<String>, textState: MutableState<String>) {
    app.api.post("/api/admin/jobs", json("title" to titleState.value, "kind" to kindState.value,
        "place" to placeState.value, "text" to textState.value))
    // Fields clear only after post returns; if it throws, the form keeps its input for another
    // try.
    titleState.value = ""
    kindState.value = ""
    placeState.value = ""
    textState.value = ""
}

// Deletes the given job on the server.
internal suspend fun deleteJob(app: MzApp, j: JSONObject) {
    // The id goes into the path as-is; e.g. id "42" targets /api/admin/jobs/42.
    app.api.delete("/api/admin/jobs/" + j.str("id"))
}

/** Mail-Test: verschickt eine Test-Mail und zeigt das Ergebnis an („✓ Empfänger“ / „✗ Fehler“).
 *  Backend-Fehler kommen als {ok:false,error} zurück, alle Exceptions werden zu „✗“. */
suspend fun sendMailTest(app: MzApp, mailMsg: MutableState<String>) {
    // A backend failure arrives as ok=false with an error text, while any thrown exception
    // collapses to a bare "✗".
    mailMsg.value = try {
        val r = app.api.post("/api/admin/mailtest")
        if (r.bool("ok")) "✓ " + r.str("to") else "✗ " + r.str("error")
    } catch (_: Throwable) { "✗" }
}

/** Push-Selbsttest: zeigt pro Gerät das Ergebnis als „✓/✗ Plattform Detail“, getrennt durch „ · “.
 *  Ohne Geräte erscheint „✗ –“, bei einer Exception „✗“. */
suspend fun sendPushTest(app: MzApp, pushMsg: MutableState<String>) {
    // Entries that are not JSON objects are skipped. A missing devices array and an empty one both
    // end as "✗ –".
    pushMsg.value = try {
        val r = app.api.post("/api/admin/pushtest")
        (r.optJSONArray("devices")
            ?.let { arr -> (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { d ->
                ((if (d.str("result") == "ok") "✓ " else "✗ ") + d.str("platform") + " " + d.str("detail"))
            } } } ?: emptyList()).joinToString(" · ").ifEmpty { "✗ –" }
    } catch (_: Throwable) { "✗" }
}
