/*
 * Completes a password reset by posting the email, the emailed code, the new password and the
 * device id, then passes the server's JSON reply to done.
 */
package com.mireto.app.ui

import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json
import org.json.JSONObject

class ForgotStepReset(private val done: (JSONObject) -> Unit, private val app: MzApp, private val email: androidx.compose.runtime.MutableState<String>, private val code: androidx.compose.runtime.MutableState<String>, private val pw: androidx.compose.runtime.MutableState<String>, private val msg: androidx.compose.runtime.MutableState<String>, private val busy: androidx.compose.runtime.MutableState<Boolean>) {
    /**
     * A code_wrong error gets a reset-specific text instead of the generic localized error, and
     * busy is cleared in finally on every exit.
     */
    suspend operator fun invoke() { try {
            val o = app.api.post("/api/password/reset", json("email" to email.value, "code" to code.value, "password" to pw.value, "device" to app.session.deviceId))
            done(o)
        } catch (e: ApiError) { msg.value = if (e.code == "code_wrong") T("pwf_wrong") else I18n.err(e.code) } finally { busy.value = false } }
}
