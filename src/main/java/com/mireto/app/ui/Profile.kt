/*
 * Shows another user's profile, loaded once per uid into profileState, and runs every action
 * through suspend helpers launched on the page's coroutine scope. The profile JSON and a separate
 * blocked flag are states handed to those helpers, so their results reach the screen by changing
 * that state rather than by return values. The report dialog keeps its own reason and details and
 * passes them, with its close callback, to submitUserReport.
 */
package com.mireto.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.abs
import com.mireto.app.data.bool
import com.mireto.app.data.str
import kotlinx.coroutines.launch
import org.json.JSONObject

/** A user's profile: open the DM, call, save as contact, block, report. */
@Composable
fun ProfilePage(uid: String, onBack: () -> Unit, onOpenChat: (String) -> Unit, onCall: (String, Boolean) -> Unit) {
    val app = MzApp.app
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the load succeeds. While it is null the page shows only its header, and an
    // ApiError leaves it null and shows a toast.
    val profileState = remember { mutableStateOf<JSONObject?>(null) }
    // Kept apart from the profile JSON: toggleBlockUser receives this state, not profileState. It
    // is seeded from the profile's "blocked" and is false when the profile is null.
    val blocked = remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    // Keyed on uid, so opening another profile restarts the load. Only ApiError is caught here.
    LaunchedEffect(uid) {
        try {
            profileState.value = app.api.get("/api/users/$uid/profile").optJSONObject("profile")
            blocked.value = profileState.value?.bool("blocked") == true
        } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) }
    }
    val p = profileState.value
    // Empty while loading, so the header title is blank until the profile arrives.
    val name = p?.str("name").orEmpty()
    SubPage(T("pr_kicker"), name, onBack) {
        if (p == null) return@SubPage
        MzCard(Modifier.fillMaxWidth().padding(horizontal = 14.dp)) {
            Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Avatar(name, abs(p.str("avatar")), 96.dp, p.bool("online"))
                // Groups the PID in threes, e.g. "123456789" as "123 456 789".
                Text(p.str("pid").chunked(3).joinToString(" "), color = Mz.muted, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(top = 8.dp))
                if (p.str("bio").isNotEmpty()) Text(p.str("bio"), color = Mz.text, modifier = Modifier.padding(top = 6.dp))
                // Message opens the DM (reused or created); the call buttons start a call in it.
                Row(Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The third argument picks the action: null only opens the DM, false asks for
                    // a voice call and true for a video call.
                    GoldBtn(Icons.AutoMirrored.Filled.Chat, T("pr_msg")) { scope.launch { openChatDm(app, uid, null, onOpenChat, onCall, ctx, profileState) } }
                    CircleBtn(Icons.Filled.Call, T("call_voice"), 48.dp) { scope.launch { openChatDm(app, uid, false, onOpenChat, onCall, ctx, profileState) } }
                    CircleBtn(Icons.Filled.Videocam, T("call_video"), 48.dp) { scope.launch { openChatDm(app, uid, true, onOpenChat, onCall, ctx, profileState) } }
                }
            }
        }
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label and primary style follow the profile's current contact flag. That flag and
            // profileState both go to the helper, so a new profile value changes this button.
            val contact = p.bool("contact")
            BigBtn(T(if (contact) "pr_contact_off" else "pr_contact_on"), Modifier.fillMaxWidth(), primary = !contact) {
                scope.launch { toggleContactAndReload(contact, app, uid, ctx, profileState) }
            }
            // Reads the separate blocked state, so the label follows whatever the helper writes
            // there.
            BigBtn(T(if (blocked.value) "unblock" else "block"), Modifier.fillMaxWidth(), primary = false) {
                scope.launch { toggleBlockUser(app, uid, ctx, blocked) }
            }
            BigBtn(T("report"), Modifier.fillMaxWidth(), danger = true) { reporting = true }
        }
    }
    // Drawn outside SubPage; its close callback clears reporting, which removes the dialog.
    if (reporting) ReportUserDialog(app, uid) { reporting = false }
}

/** Report a user: a reason and optional details. */
@Composable
private fun ReportUserDialog(app: MzApp, uid: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Defaults to spam, so a report can be sent without picking a reason.
    val reason = remember { mutableStateOf("spam") }
    val reportWhy = remember { mutableStateOf("") }
    // Dismissing the dialog calls onClose without sending; only the send button reaches
    // submitUserReport.
    AlertDialog(onClose, title = { Text(T("report")) },
        text = {
            Column {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Eight fixed reason keys. Each pill's label key is rp_r_ plus the key, and
                    // tapping one replaces the single selected reason.
                    for (r in listOf("spam", "abuse", "hate", "nudity", "violence", "scam", "fake", "other")) CatPill(T("rp_r_$r"), reason.value == r) { reason.value = r }
                }
                OutlinedTextField(reportWhy.value, { reportWhy.value = it }, Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text(T("rp_why")) })
            }
        },
        confirmButton = { TextButton({ scope.launch { submitUserReport(app, uid, ctx, onClose, reason, reportWhy) } }) { Text(T("send")) } })
}
