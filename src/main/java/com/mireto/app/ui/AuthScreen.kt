/*
 * Shows the sign-in screen: a header, one of three steps (login or register form, e-mail code
 * entry, password reset), and a language row. AuthScreen holds the current AuthStep and switches
 * it through callbacks handed to each step. All steps share one onResult handler that takes a
 * server reply, stores the session and finishes sign-in. Each step keeps its inputs in remembered
 * MutableState holders and passes those holders to separate submit functions inside a coroutine.
 * Legal links open through openUrl.
 */
package com.mireto.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.app.MzApp
import com.mireto.app.R
import com.mireto.app.data.ApiError
import com.mireto.app.data.User
import com.mireto.app.push.PushService
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Any failure from startActivity, such as no app able to handle the URL, is swallowed by
 * runCatching, so a tap does nothing. The new-task flag lets a non-Activity context start the
 * activity.
 */
fun openUrl(ctx: Context, url: String) {
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/**
 * Which part of the auth flow is on screen; Code carries the e-mail the code was sent to and
 * whether it finishes a login (true) or a registration (false).
 */
private sealed class AuthStep {
    data object Form : AuthStep()
    data class Code(val email: String, val login: Boolean) : AuthStep()
    data object Forgot : AuthStep()
}

@Composable
fun AuthScreen(onSignedIn: () -> Unit) {
    // The steps are branches of a when, and remembered state is lost when its branch leaves the
    // composition. Returning to Form therefore starts with empty fields.
    var step by remember { mutableStateOf<AuthStep>(AuthStep.Form) }
    // The handler is rebuilt only when onSignedIn changes. The token and user check runs before
    // any state is touched, so a reply that throws leaves the session, the kicked flag and the hub
    // as they were.
    val onResult: (JSONObject) -> Unit = remember(onSignedIn) {
        { r ->
            val app = MzApp.app
            // A reply without token or user becomes a generic error that the step shows.
            if (r.optString("token").isEmpty() || r.optJSONObject("user") == null) throw ApiError("generic", r)
            app.session.set(r.getString("token"), User.from(r.getJSONObject("user")))
            app.api.kicked = false
            app.hub.start()
            PushService.register()
            onSignedIn()
        }
    }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier.size(96.dp).clip(RoundedCornerShape(24.dp)).background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            // requiredSize ignores the 96 dp limit of the box, so the 150 dp image overflows and
            // the rounded clip crops its edges.
            Image(
                painterResource(R.drawable.ic_icon360), null,
                Modifier.requiredSize(150.dp)
            )
        }
        Text("Mireto", color = Mz.text, fontSize = 26.sp)
        // The banner shows while api.kicked is true; the onResult handler above sets it back to
        // false after a successful sign-in.
        if (MzApp.app.api.kicked) Text(
            "🔐 " + T("dv_kicked"), color = Mz.gold, fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 10.dp).clip(RoundedCornerShape(14.dp))
                .background(Mz.gold.copy(0.12f)).padding(12.dp)
        )
        Spacer(Modifier.height(16.dp))
        // widthIn plus fillMaxWidth makes the form as wide as the screen but never wider than 480
        // dp.
        Column(Modifier.widthIn(max = 480.dp).fillMaxWidth(), horizontalAlignment = Alignment.Start) {
            when (val s = step) {
                is AuthStep.Form -> LoginRegister(
                    onResult, { em, lg -> step = AuthStep.Code(em, lg) }, { step = AuthStep.Forgot }
                )
                is AuthStep.Code -> CodeStep(s.email, s.login, onResult) { step = AuthStep.Form }
                is AuthStep.Forgot -> ForgotStep(onResult) { step = AuthStep.Form }
            }
        }
        Spacer(Modifier.height(12.dp))
        LangRow()
    }
}

@Composable
fun LangRow() {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each button passes its language code to I18n.set. The label of the language equal to
        // I18n.lang is drawn in the accent colour.
        listOf("de" to "Deutsch", "ar" to "العربية", "en" to "English").forEach { (l, n) ->
            TextButton({ I18n.set(l) }) {
                Text(n, color = if (I18n.lang == l) Mz.accent else Mz.muted)
            }
        }
    }
}

@Composable
private fun LoginRegister(
    onResult: (JSONObject) -> Unit,
    onCode: (String, Boolean) -> Unit,
    onForgot: () -> Unit,
) {
    val ctx = LocalContext.current
    val app = MzApp.app; val scope = rememberCoroutineScope()
    // Each field is kept both as a holder and as a delegate. The composable reads the delegate,
    // and loginRegisterSubmit receives the holder itself, so it can read and write the same state.
    val registerState = remember { mutableStateOf(false) }; var isRegister by registerState
    val nameState = remember { mutableStateOf("") }; var name by nameState
    val emailState = remember { mutableStateOf("") }; var email by emailState
    val passwordState = remember { mutableStateOf("") }; var password by passwordState
    var age16 by remember { mutableStateOf(false) }
    var consent by remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    val errState = remember { mutableStateOf("") }; var err by errState

    TabRow(selectedTabIndex = if (isRegister) 1 else 0, containerColor = Mz.bg) {
        // Switching tabs clears the error but keeps every typed value, including the name and both
        // checkboxes.
        Tab(selected = !isRegister, { isRegister = false; err = "" }, text = { Text(T("login")) })
        Tab(selected = isRegister, { isRegister = true; err = "" }, text = { Text(T("register")) })
    }
    Spacer(Modifier.height(12.dp))
    if (isRegister) OutlinedTextField(name, { name = it }, label = { Text(T("name")) },
        modifier = Modifier.fillMaxWidth(), singleLine = true)
    // The input is trimmed on every change, so leading or trailing spaces never reach the state.
    OutlinedTextField(email, { email = it.trim() }, label = { Text(T("email")) },
        modifier = Modifier.fillMaxWidth(), singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
    OutlinedTextField(password, { password = it }, label = { Text(T("password")) },
        modifier = Modifier.fillMaxWidth(), singleLine = true,
        supportingText = { if (isRegister) Text(T("pw_rule")) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
    if (!isRegister) TextButton(onForgot) { Text(T("forgot")) }

    if (isRegister) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(age16, { age16 = it })
            Text(T("age_confirm"), color = Mz.text)
        }
        Row(verticalAlignment = Alignment.Top) {
            Checkbox(consent, { consent = it })
            ConsentText(T("consent_text"),
                { openUrl(ctx, "https://legal.example/terms") },
                { openUrl(ctx, "https://legal.example/#/privacy") })
        }
    }
    if (err.isNotEmpty()) Text(err, color = Mz.danger, modifier = Modifier.padding(vertical = 6.dp))
    // The checks run in order, age first, then consent. Only the first failure is shown, and
    // neither check applies in login mode.
    Button(
        onClick = {
            err = ""
            if (isRegister && !age16) { err = T("age_needed"); return@Button }
            if (isRegister && !consent) {
                err = I18n.err("consent_required"); return@Button
            }
            busy = true
            scope.launch { loginRegisterSubmit(app, onCode, onResult, emailState, passwordState, registerState, nameState, errState, busyState) }
        },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(50.dp),
        enabled = !busy
    ) {
        if (busy) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
        else Text(T(if (isRegister) "register" else "login"))
    }
    if (!isRegister) {
        // Splits the sentence at its placeholder and puts the localized terms label in between.
        // "Accept {terms}." gives ["Accept ", "."], which becomes "Accept " + label + ".". With no
        // placeholder there is one part, getOrNull(1) is null, and the label is added at the end.
        val parts = T("login_terms").split("{terms}")
        TextButton({ openUrl(ctx, "https://legal.example/terms") }, Modifier.fillMaxWidth()) {
            Text(parts.first() + T("terms") + (parts.getOrNull(1) ?: ""),
                color = Mz.muted, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top) {
        TextButton({ openUrl(ctx, "https://legal.example/terms") }) { Text(T("terms")) }
        TextButton({ openUrl(ctx, "https://legal.example/#/privacy") }) { Text(T("privacy")) }
        TextButton({ openUrl(ctx, "https://legal.example/#/imprint") }) { Text(T("imprint")) }
    }
}

@Composable
private fun ConsentText(s: String, onTerms: () -> Unit, onPrivacy: () -> Unit) {
    val tm = T("terms"); val pv = T("privacy")
    val text = s.replace("{terms}", tm).replace("{link}", pv)
    val ann = buildAnnotatedString {
        append(text)
        listOf(tm, pv).forEach { label ->
            val idx = text.indexOf(label)
            if (idx >= 0) addStyle(
                SpanStyle(
                    color = Mz.accent,
                    textDecoration = TextDecoration.Underline
                ), idx, idx + label.length
            )
        }
    }
    Column(horizontalAlignment = Alignment.Start, modifier = Modifier.padding(top = 12.dp)) {
        Text(ann, color = Mz.text, fontSize = 14.sp)
        // The styled words in the text above only look like links and respond to no taps. These
        // two buttons are what open the terms and the privacy page.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            TextButton(onTerms) { Text(tm, fontSize = 13.sp) }
            TextButton(onPrivacy) { Text(pv, fontSize = 13.sp) }
        }
    }
}

/** E-Mail-Code — gemeinsam für Registrierung und Login. */
@Composable
private fun CodeStep(email: String, isLogin: Boolean, onResult: (JSONObject) -> Unit, onBack: () -> Unit) {
    val app = MzApp.app; val scope = rememberCoroutineScope()
    val codeState = remember { mutableStateOf("") }; var code by codeState
    val msgState = remember { mutableStateOf("") }; var msg by msgState
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    // The guard stops a second submit while one is running or before exactly six digits are
    // present. "…" is shown as the message while the request runs.
    fun submit() {
        if (busy || code.length != 6) return
        busy = true; msg = "…"
        // The object built from the step's arguments and state holders is invoked inside the
        // coroutine.
        scope.launch { CodeStepSubmit(onResult, app, isLogin, email, codeState, msgState, busyState)() }
    }
    Text(T(if (isLogin) "lc_title" else "mc_title"), color = Mz.text, fontSize = 20.sp)
    Spacer(Modifier.height(8.dp))
    // The title and body keys depend on whether the code finishes a login or a registration; {m}
    // in the body becomes the e-mail the code was sent to.
    Text(T(if (isLogin) "lc_text" else "mc_text").replace("{m}", email), color = Mz.muted)
    // Non-digits are dropped and the input is cut to six digits. The state is written before the
    // length check, so pasting "12-34 567" stores "123456" and submits at once.
    OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6); if (code.length == 6) submit() },
        label = { Text(T("mc_code")) }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
    Button(::submit, enabled = !busy && code.length == 6,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(50.dp)) { Text(T("confirm")) }
    if (msg.isNotEmpty()) Text(msg, color = Mz.muted, modifier = Modifier.padding(top = 6.dp))
    Text(T("mc_spam"), color = Mz.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
    // The resend button appears only for registration codes, not for login codes.
    if (!isLogin) TextButton({
        scope.launch { CodeStepResend(app, email, msgState)() }
    }) { Text(T("resend")) }
    TextButton(onBack) { Text(T("back")) }
}

@Composable
private fun ForgotStep(onResult: (JSONObject) -> Unit, onBack: () -> Unit) {
    val app = MzApp.app; val scope = rememberCoroutineScope()
    val emailState = remember { mutableStateOf("") }; var email by emailState
    // sent decides the phase: false asks for the e-mail, true asks for the code and a new
    // password. ForgotStepSend receives sentState.
    val sentState = remember { mutableStateOf(false) }; var sent by sentState
    val codeState = remember { mutableStateOf("") }; var code by codeState
    val pwState = remember { mutableStateOf("") }; var pw by pwState
    val errState = remember { mutableStateOf("") }; var err by errState
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    Text(T("pwf_title"), color = Mz.text, fontSize = 20.sp)
    if (!sent) {
        Text(T("pwf_step1"), color = Mz.muted, modifier = Modifier.padding(vertical = 8.dp))
        OutlinedTextField(email, { email = it.trim() }, label = { Text(T("email")) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        // Enabled only while idle and once the e-mail contains "@". Busy is set here and handed to
        // ForgotStepSend as busyState.
        Button(onClick = {
            busy = true
            scope.launch { ForgotStepSend(app, emailState, sentState, errState, busyState)() }
        }, enabled = !busy && email.contains("@"),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(50.dp)) { Text(T("pwf_send")) }
    } else {
        OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6) },
            label = { Text(T("mc_code")) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
        OutlinedTextField(pw, { pw = it }, label = { Text(T("pwf_new")) },
            supportingText = { Text(T("pw_rule")) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation())
        // Requires six digits and a new password of at least eight characters. ForgotStepReset
        // also gets onResult, the same sign-in handler the other steps use.
        Button(onClick = {
            busy = true
            scope.launch { ForgotStepReset(onResult, app, emailState, codeState, pwState, errState, busyState)() }
        }, enabled = !busy && code.length == 6 && pw.length >= 8,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(50.dp)) { Text(T("pwf_confirm")) }
        // Goes back to the e-mail phase and clears code and error. The e-mail and the new password
        // stay filled in.
        TextButton({ sent = false; code = ""; err = "" }) { Text(T("back")) }
    }
    if (err.isNotEmpty()) Text(err, color = Mz.muted, modifier = Modifier.padding(top = 6.dp))
    // Leaves the reset flow and returns AuthScreen to the Form step.
    TextButton(onBack) { Text(T("back")) }
}
