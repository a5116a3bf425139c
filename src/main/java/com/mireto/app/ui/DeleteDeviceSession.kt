/*
 * Deletes the session named by the object's "sid" field, then shows a success toast or a toast
 * with the error code's message.
 */
package com.mireto.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import org.json.JSONObject

suspend fun deleteDeviceSession(
    app: MzApp,
    d: JSONObject,
    ctx: Context,
    ver: MutableState<Int>
) {
	try {
		app.api.delete("/api/me/sessions/" + d.optString("sid"))
		toast(ctx, "✓ " + T("dv_out_done"))
		// Incrementing ver changes observed state, so composables that read it recompose.
		ver.value = ver.value + 1
	} catch (e: ApiError) {
		toast(ctx, I18n.err(e.code))
	}
}
