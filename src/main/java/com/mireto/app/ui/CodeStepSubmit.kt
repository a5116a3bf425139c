/*
 * Submits the typed code as a code login or as an email verification and passes the server's JSON
 * reply to done. ApiError codes become a localized message.
 */
package com.mireto.app.ui

import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json
import org.json.JSONObject

class CodeStepSubmit(private val done: (JSONObject) -> Unit, private val app: MzApp, private val login: Boolean, private val email: String, private val code: androidx.compose.runtime.MutableState<String>, private val msg: androidx.compose.runtime.MutableState<String>, private val busy: androidx.compose.runtime.MutableState<Boolean>) {
    /**
     * busy is reset in finally, so it clears after success, after an ApiError or after any other
     * exception.
     */
    suspend operator fun invoke() { try {
            val path = if (login) "/api/login/code" else "/api/verify"
            val o = app.api.post(path, json("email" to email, "code" to code.value, "device" to app.session.deviceId))
            done(o)
        } catch (e: ApiError) { msg.value = I18n.err(e.code) } finally { busy.value = false } }
}
