/*
 * Loads the user's saved contacts from the server and lets the user add one by a typed or scanned
 * PID; after a successful add, a counter is bumped, which reloads the list. Add failures and
 * contact-list load failures show as a toast, and a failed load leaves the previous list on
 * screen. The blocked-users screen owns its list as a MutableState that `blockedLoad` fills once.
 * It passes that same state, together with the current list, to the content builder of each row.
 */
package com.mireto.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.abs
import com.mireto.app.data.bool
import com.mireto.app.data.json
import com.mireto.app.data.objects
import com.mireto.app.data.str
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Saved contacts; one is added by its PID, typed or scanned from its QR. Tapping one opens its profile. */
@Composable
fun ContactsScreen(onBack: () -> Unit, onOpenProfile: (String) -> Unit) {
    val app = MzApp.app
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var list by remember { mutableStateOf(listOf<JSONObject>()) }
    var pid by remember { mutableStateOf("") }
    // `ver` is only a reload trigger: the `LaunchedEffect` below is keyed on it, so each
    // successful add (for example 0 → 1) refetches the whole list.
    var ver by remember { mutableIntStateOf(0) }
    LaunchedEffect(ver) {
        // Only `ApiError` is caught; on it the previous list stays on screen and the error code is
        // shown as a toast.
        try { list = app.api.get("/api/me/contacts").optJSONArray("contacts").objects { it } } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) }
    }
    // The server takes a PID in place of the user id; spaces from the grouped display are dropped.
    fun add(p: String) = scope.launch {
        try {
            // The contact is stored with an empty name, so the displayed name comes from whatever
            // the server returns on the next load.
            app.api.put("/api/me/contacts/" + p.filterNot { it.isWhitespace() }, json("name" to ""))
            // Clearing `pid` disables the add button again, because it requires non-blank input.
            // The `ver` bump then reloads the list.
            pid = ""; ver++
            toast(ctx, "✓ " + T("saved"))
        } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) }
    }
    // A cancelled scan has no contents.
    val scan = rememberLauncherForActivityResult(ScanContract()) { r -> r.contents?.let { add(it) } }
    SubPage(T("settings_app"), T("ct_title"), onBack) {
        MzCard(Modifier.fillMaxWidth().padding(horizontal = 14.dp)) {
            Column(Modifier.padding(14.dp)) {
                OutlinedTextField(pid, { pid = it }, Modifier.fillMaxWidth(), label = { Text(T("ct_pid")) }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This check applies only to typed input; a scanned result is passed to `add`
                    // without it.
                    BigBtn(T("ct_add"), Modifier.weight(1f), enabled = pid.isNotBlank()) { add(pid) }
                    Spacer(Modifier.width(8.dp))
                    CircleBtn(Icons.Filled.QrCodeScanner, T("n_scan"), 46.dp) {
                        scan.launch(ScanOptions().setCaptureActivity(QrCapture::class.java).setPrompt(T("n_scan")).setBeepEnabled(false).setOrientationLocked(false))
                    }
                }
            }
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            Sec(T("ct_title"), list.size)
            if (list.isEmpty()) Empty(T("ct_none"))
            // A row opens the profile by the contact's `"id"` field, not by its PID.
            for (c in list) Row(Modifier.fillMaxWidth().clickable { onOpenProfile(c.str("id")) }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(c.str("name"), abs(c.str("avatar")), 40.dp, c.bool("online"))
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(c.str("name"), color = Mz.text, fontWeight = FontWeight.SemiBold)
                    // The PID is shown in groups of three, for example "123456789" becomes "123
                    // 456 789". These are the spaces that `add` strips when the grouped text is
                    // entered.
                    Text(c.str("pid").chunked(3).joinToString(" "), color = Mz.muted, fontSize = 12.sp)
                }
            }
        }
    }
}

/** The blocked users from the server as (id, name, photo); a failed load keeps the shown list. */
internal suspend fun blockedLoad(app: MzApp, listState: MutableState<List<Triple<String, String, String>>>) {
    try {
        listState.value = app.api.get("/api/me/blocked").optJSONArray("users").objects { Triple(it.str("id"), it.str("name"), abs(it.str("avatar"))) }
    } catch (_: ApiError) {}
}

@Composable
fun BlockedScreen(onBack: () -> Unit) {
    val app = MzApp.app
    val ctx = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val listState = remember { mutableStateOf(listOf<Triple<String, String, String>>()) }
    // Keyed on `Unit`, so the blocked list is fetched once each time this screen enters
    // composition.
    LaunchedEffect(Unit) { blockedLoad(app, listState) }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.padding(start = 12.dp, top = 8.dp)) { CircleBtn(Icons.AutoMirrored.Filled.ArrowBack, T("back"), onClick = onBack) }
        PageTitle(T("settings_app"), T("blk_title"))
        // The empty message sits above the `LazyColumn`, which then simply has no items.
        if (listState.value.isEmpty()) Column(Modifier.padding(horizontal = 16.dp)) { Empty(T("blk_none")) }
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by user id, so the ids in the list must be unique. The builder gets
            // the whole current list plus the row index rather than the item itself.
            itemsIndexed(listState.value, key = { _, it -> it.first }) { i, _ ->
                BlockedScreenItemContent(listState.value, coroutineScope, app, ctx, listState)(this, i)
            }
        }
    }
}
