/*
 * Two Compose screens: a support form that sends a chosen topic and free text, and a read-only
 * list of job postings loaded once from /api/jobs. The form keeps topic, text, sent, error and
 * busy in remembered state and hands all five to SupportSubmit on a coroutine from the screen's
 * scope. The careers list holds null until its single fetch finishes, then a list that may be
 * empty.
 */
package com.mireto.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json
import com.mireto.app.data.objects
import com.mireto.app.data.str
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Support ticket: topic + text, sent to the team. */
@Composable
fun SupportScreen(onBack: () -> Unit) {
    val app = MzApp.app
    val scope = rememberCoroutineScope()
    // Topic holds one of the six keys listed below and starts at account; the same key also builds
    // the pill's translation key, so bug gives sup_bug.
    val topic = remember { mutableStateOf("account") }
    val text = remember { mutableStateOf("") }
    val sent = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    SubPage("Mireto", "💬 " + T("sup_title"), onBack) {
        MzCard(Modifier.fillMaxWidth().padding(horizontal = 14.dp)) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Once sent is true only the confirmation shows; return@Column skips the pills,
                // field and button, so the form cannot be submitted again from this composition.
                if (sent.value) { Text("✓ " + T("sup_sent"), color = Mz.text); return@Column }
                Row(Modifier.horizontalScrollSafe(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (t in listOf("account", "bug", "billing", "idea", "abuse", "other"))
                        CatPill(T("sup_$t"), topic.value == t) { topic.value = t }
                }
                // Editing the text clears any shown error, so a stale message does not stay next
                // to changed input.
                OutlinedTextField(text.value, { text.value = it; err.value = "" }, Modifier.fillMaxWidth().heightIn(min = 120.dp),
                    placeholder = { Text(T("sup_ph")) })
                if (err.value.isNotEmpty()) Text(err.value, color = Mz.danger, fontSize = 13.sp)
                // The button is disabled while busy; nothing in this composable sets busy back to
                // false, so re-enabling it is left to SupportSubmit.
                BigBtn(T("send"), Modifier.fillMaxWidth(), enabled = !busy.value) {
                    busy.value = true; err.value = ""
                    // The scope comes from rememberCoroutineScope, so this submit coroutine is
                    // cancelled if the screen leaves the composition.
                    scope.launch {
                        SupportSubmit(app, topic, text, sent, err, busy).submit()
                    }
                }
            }
        }
    }
}

/** Open jobs, as the admins post them. */
@Composable
fun CareersScreen(onBack: () -> Unit) {
    val app = MzApp.app
    var jobs by remember { mutableStateOf<List<JSONObject>?>(null) }
    // Runs once each time the screen enters composition; any exception from the request or parsing
    // becomes an empty list, so a failed load shows the same no-jobs message as an empty one.
    LaunchedEffect(Unit) { jobs = runCatching { app.api.get("/api/jobs").optJSONArray("jobs").objects { it } }.getOrDefault(emptyList()) }
    SubPage("Mireto", "💼 " + T("nav_careers"), onBack) {
        Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // While jobs is still null neither the empty message nor any card is shown.
            if (jobs?.isEmpty() == true) Empty(T("jobs_none"))
            for (j in jobs.orEmpty()) MzCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(j.str("title"), color = Mz.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // Empty parts are dropped before joining, so a job with a kind and no place
                    // shows just the kind, with no stray separator.
                    Text(listOf(j.str("kind"), j.str("place")).filter { it.isNotEmpty() }.joinToString(" · "), color = Mz.muted, fontSize = 12.sp)
                    if (j.str("text").isNotEmpty()) Text(j.str("text"), color = Mz.text, fontSize = 13.sp)
                }
            }
        }
    }
}
