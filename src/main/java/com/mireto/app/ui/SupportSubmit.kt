/*
 * Posts the chosen topic and trimmed text to the support endpoint, then reports the result through
 * shared Compose states: sent on success, or a localized error message for an ApiError.
 */
package com.mireto.app.ui

import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json

internal class SupportSubmit(
    private val app: MzApp,
    private val topic: MutableState<String>,
    private val text: MutableState<String>,
    private val sent: MutableState<Boolean>,
    private val err: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun submit() {
        try {
            app.api.post("/api/support", json(
                "topic" to topic.value, "text" to text.value.trim(), "page" to "android",
            ))
            sent.value = true
        } catch (e: ApiError) {
            err.value = I18n.err(e.code)
        } finally {
            // In finally, so busy clears even when an exception other than ApiError propagates.
            busy.value = false
        }
    }
}
