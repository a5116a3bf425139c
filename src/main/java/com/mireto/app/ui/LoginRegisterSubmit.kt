/*
 * Sends the typed credentials to the register or login endpoint and routes the reply to onCode for
 * a code step, to done for a finished result, or into err as a localized message.
 */
package com.mireto.app.ui

import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json
import org.json.JSONObject

// The login/register submit body; an awaited POST under one try/finally.
internal suspend fun loginRegisterSubmit(
    app: MzApp, onCode: (String, Boolean) -> Unit, done: (JSONObject) -> Unit,
    email: MutableState<String>, pw: MutableState<String>, isRegister: MutableState<Boolean>,
    name: MutableState<String>, err: MutableState<String>, busy: MutableState<Boolean>,
) {
    try {
        val body = json(
            "email" to email.value,
            "password" to pw.value,
            "device" to app.session.deviceId,
            "lang" to I18n.lang,
        )
        // Registration adds the trimmed name and always sends both consent flags as true.
        if (isRegister.value) {
            body.put("name", name.value.trim())
            body.put("consent", true)
            body.put("age16", true)
        }
        val out = app.api.post(if (isRegister.value) "/api/register" else "/api/login", body)
        // pending is checked before needCode, so a reply carrying both opens the code step with
        // false.
        if (out.optBoolean("pending")) {
            onCode(out.optString("email", email.value), false)
        } else if (out.optBoolean("needCode")) {
            onCode(out.optString("email", email.value), true)
        } else {
            done(out)
        }
    } catch (e: ApiError) {
        // This error code opens the code step with the address as typed, since no reply email
        // exists here.
        if (e.code == "verify_email_login") {
            onCode(email.value, false)
        } else if (e.code == "email_cooldown") {
            // Falls back to 30 when days is absent; days 7 turns {d} into 7.
            val days = e.data.optInt("days", 30)
            err.value = I18n.err(e.code).replace("{d}", days.toString())
        } else {
            err.value = I18n.err(e.code)
        }
    } finally { busy.value = false }
}
