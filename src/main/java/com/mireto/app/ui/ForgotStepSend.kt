/*
 * Asks the server to email a password-reset code in the current language, then sets sent and shows
 * a confirmation.
 */
package com.mireto.app.ui

import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json

class ForgotStepSend(private val app: MzApp, private val email: androidx.compose.runtime.MutableState<String>, private val sent: androidx.compose.runtime.MutableState<Boolean>, private val msg: androidx.compose.runtime.MutableState<String>, private val busy: androidx.compose.runtime.MutableState<Boolean>) {
    suspend operator fun invoke() { try {
            app.api.post("/api/password/forgot", json("email" to email.value, "lang" to I18n.lang))
            // sent flips only when the post returns without throwing.
            sent.value = true
            // The {e} placeholder in the translated text is replaced with the email, so the notice
            // names the address used.
            msg.value = T("pwf_sent").replace("{e}", email.value)
        } catch (e: ApiError) { msg.value = I18n.err(e.code) } finally { busy.value = false } }
}
