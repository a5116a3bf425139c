/*
 * Holds two settings screens and the helpers they need. SettingsScreen mixes device-local
 * preferences (skin and the greeting card switches), each mirrored in a state written together
 * with its store, with the server's session list, which reloads whenever the ver counter changes.
 * OwnPidCard raises the shared qrState and QrDialog clears it. ProfileEditScreen saves the name or
 * a picked photo and passes both replies through keep, which updates the session user and the
 * screen's copy. uploadAvatar sends the photo as a raw JPEG body over the API's OkHttp client and
 * turns failures into ApiError.
 */
package com.mireto.app.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.BASE
import com.mireto.app.data.Hosts
import com.mireto.app.data.Media
import com.mireto.app.data.User
import com.mireto.app.data.bool
import com.mireto.app.data.json
import com.mireto.app.data.long
import com.mireto.app.data.objects
import com.mireto.app.data.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Settings: own PID, skin, language, greeting card, device sessions, blocked users, sign out. */
@Composable
fun SettingsScreen(onBack: () -> Unit, onBlocked: () -> Unit, onSignOut: () -> Unit) {
    val app = MzApp.app
    val context = LocalContext.current
    val clip = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Without a signed-in user the screen draws nothing.
    val user = app.session.user ?: return
    // The portal host is what OwnPidCard appends to the shared PID text.
    val link = Hosts.portal
    val qrState = remember { mutableStateOf(false) }
    // Each is read once from local storage. The controls below write the store and then this
    // state, keeping the two in step.
    var skin by remember { mutableStateOf(Skin.get(context)) }
    var pray by remember { mutableStateOf(CwSet.pray(context)) }
    var weather by remember { mutableStateOf(CwSet.weather(context)) }
    // Bumped by deleteDeviceSession, which reloads the device list.
    val ver = remember { mutableStateOf(0) }
    var sessions by remember { mutableStateOf(listOf<JSONObject>()) }
    // Keyed on ver, so bumping it refetches. On ApiError the previous list stays and a toast
    // shows.
    LaunchedEffect(ver.value) {
        try { sessions = app.api.get("/api/me/sessions").optJSONArray("sessions").objects { it } } catch (e: ApiError) { toast(context, I18n.err(e.code)) }
    }
    SubPage(T("settings_app"), T("set_title"), onBack) {
        MzCard(Modifier.fillMaxWidth().padding(horizontal = 14.dp)) {
            OwnPidCard(clip, user, context, link, qrState)
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            Sec(T("set_skin"))
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Mz.sunken).padding(4.dp)) {
                // One equal-width segment per skin id; the selected one is whichever equals skin.
                for (id in Skin.ids) Seg(T("skin_$id"), skin == id, Modifier.weight(1f)) { Skin.set(context, id); skin = id }
            }
            Sec(T("set_lang"))
            LangRow()
            Sec(T("set_card"))
            // Iterates over pairs of key and current switch value. The key picks both the label
            // and which state the switch updates.
            for ((k, on) in listOf("cw_pray" to pray, "cw_weather" to weather)) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(T(if (k == "cw_pray") "cw_set_pray" else "cw_set_weather"), color = Mz.text, modifier = Modifier.weight(1f))
                Switch(on, { CwSet.set(context, k, it); if (k == "cw_pray") pray = it else weather = it })
            }
            Text(T("cw_set_hint"), color = Mz.muted, fontSize = 12.sp)
            // Every signed-in device; each other one can be signed out from here.
            Sec(T("set_devices"), sessions.size)
            for (d in sessions) Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Falls back to the device field when the session has no name.
                    Text(d.str("name").ifEmpty { d.str("device") }, color = Mz.text, fontWeight = FontWeight.SemiBold)
                    Text(fmtWhen(d.long("lastAt")), color = Mz.muted, fontSize = 12.sp)
                }
                // The session marked current shows a chip instead of the sign-out button, so this
                // list never offers to end that session.
                if (d.bool("current")) Chip(T("set_this_device"))
                else TextButton({ scope.launch { deleteDeviceSession(app, d, context, ver) } }) { Text(T("set_out_device"), color = Mz.danger) }
            }
            Spacer(Modifier.height(12.dp))
            BigBtn(T("blk_title"), Modifier.fillMaxWidth(), primary = false, onClick = onBlocked)
            Spacer(Modifier.height(8.dp))
            BigBtn(T("sign_out"), Modifier.fillMaxWidth(), danger = true, onClick = onSignOut)
        }
    }
    // Opened by the QR button in OwnPidCard; closing resets the shared flag.
    if (qrState.value) QrDialog(user.pid) { qrState.value = false }
}

/** The own PID as a QR code, for another phone's contact scan. */
@Composable
private fun QrDialog(pid: String, onClose: () -> Unit) {
    // Encoded once per pid at 512 by 512 pixels and drawn at 240dp.
    val bmp: Bitmap = remember(pid) { BarcodeEncoder().encodeBitmap(pid, BarcodeFormat.QR_CODE, 512, 512) }
    AlertDialog(onClose, title = { Text(T("pid_mine")) },
        text = { Image(bmp.asImageBitmap(), "QR", Modifier.size(240.dp)) },
        confirmButton = { TextButton(onClose) { Text(T("close")) } })
}

/** Own name and photo; deleting the account (password) ends with the app's full sign-out. */
@Composable
fun ProfileEditScreen(onBack: () -> Unit, onSignOut: () -> Unit) {
    val app = MzApp.app
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A local copy of the session user. keep replaces it, so the avatar and the save check
    // recompose.
    var user by remember { mutableStateOf(app.session.user) }
    val u = user ?: return
    // Seeded from the first user and not keyed, so it keeps the typed text after a save.
    var name by remember { mutableStateOf(u.name) }
    val password = remember { mutableStateOf("") }
    var asking by remember { mutableStateOf(false) }
    // Both the name and the photo replies carry the updated user.
    fun keep(o: JSONObject) { app.session.updateUser(User.from(o.getJSONObject("user"))); user = app.session.user; toast(ctx, "✓ " + T("saved")) }
    // A cancelled pick gives a null uri and nothing happens. Otherwise the image is decoded and,
    // when decoding succeeds, uploaded.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val bmp = uri?.let { Media.decode(ctx, it, 800) }
        if (bmp != null) scope.launch {
            try { keep(uploadAvatar(app, Media.jpeg(bmp, 85))) } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) }
        }
    }
    SubPage(T("settings_app"), T("pe_title"), onBack) {
        MzCard(Modifier.fillMaxWidth().padding(horizontal = 14.dp)) {
            Column(Modifier.fillMaxWidth().padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Column(Modifier.clickable { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, horizontalAlignment = Alignment.CenterHorizontally) {
                    Avatar(u.name, u.avatar, 96.dp)
                    Text(T("pe_photo"), color = Mz.accent, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                }
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth().padding(top = 10.dp), label = { Text(T("name")) }, singleLine = true)
                Spacer(Modifier.height(10.dp))
                // Enabled only for a non-blank name that differs after trimming. With the name
                // Ada, " Ada " stays disabled and "Ada B" is allowed.
                BigBtn(T("save"), Modifier.fillMaxWidth(), enabled = name.isNotBlank() && name.trim() != u.name) {
                    // Sends the trimmed name. An ApiError becomes a toast, and the field keeps its
                    // text.
                    scope.launch { try { keep(app.api.post("/api/me/profile", json("name" to name.trim()))) } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) } }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(T("pe_delete_hint"), color = Mz.muted, fontSize = 12.sp)
            BigBtn(T("pe_delete"), Modifier.fillMaxWidth(), danger = true) { asking = true }
        }
    }
    // The password lives in state that deleteAccount receives along with onSignOut. The delete
    // button stays off until something is typed.
    if (asking) AlertDialog({ asking = false }, title = { Text(T("pe_delete")) },
        text = {
            OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text(T("password")) },
                singleLine = true, visualTransformation = PasswordVisualTransformation())
        },
        confirmButton = {
            TextButton({ scope.launch { deleteAccount(app, ctx, password, onSignOut) } }, enabled = password.value.isNotEmpty()) { Text(T("delete"), color = Mz.danger) }
        })
}

/** Uploads the JPEG as the own photo (raw body, like the media uploads): the server's {user}. */
private suspend fun uploadAvatar(app: MzApp, jpg: ByteArray): JSONObject = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher because execute blocks. The body is the JPEG bytes as image/jpeg,
    // and the Authorization header is added only when authHeader returns a value.
    val req = Request.Builder().url("$BASE/api/me/avatar").post(jpg.toRequestBody("image/jpeg".toMediaType()))
        .apply { app.api.authHeader()?.let { header("Authorization", it) } }.build()
    // Any failure to get a response becomes ApiError "network".
    val r = runCatching { app.api.http.newCall(req).execute() }.getOrElse { throw ApiError("network") }
    // use closes the response on every path, including the throw below.
    r.use {
        // A missing or non-JSON body yields an empty object instead of an exception.
        val j = runCatching { JSONObject(it.body?.string() ?: "") }.getOrElse { JSONObject() }
        // A failed status throws with the server's error text, or "generic" when that text is
        // absent or empty; e.g. a body of {"error":""} gives "generic".
        if (!it.isSuccessful) throw ApiError(j.optString("error", "generic").ifEmpty { "generic" })
        // On success the parsed object goes back to the caller as is.
        j
    }
}
