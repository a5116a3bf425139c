/*
 * Requests a new verification code for the email and writes either a sent notice or a localized
 * error into the shared message.
 */
package com.mireto.app.ui

import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json

class CodeStepResend(private val app: MzApp, private val email: String, private val msg: androidx.compose.runtime.MutableState<String>) {
    suspend operator fun invoke() { try { app.api.post("/api/verify/resend", json("email" to email, "lang" to I18n.lang)); msg.value = "✓ " + T("mc_sent") } catch (e: ApiError) { msg.value = I18n.err(e.code) } }
}
