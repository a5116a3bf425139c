/*
 * Handles Firebase Cloud Messaging pushes and registers this device's push token with the server.
 * onMessageReceived branches on the "type" data field. For "call", it acknowledges ringing, then
 * opens the incoming call UI if the app is in the foreground or shows a notification otherwise.
 * For "callend", it cancels that notification and tells Call the call was answered elsewhere. For
 * "msg", it acknowledges delivery, notifies only when the app is in the background and refreshes
 * the hub. Server posts run on IO coroutines and swallow errors.
 */
package com.mireto.app.push

import android.os.Handler
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.mireto.app.MzApp
import com.mireto.app.call.Call
import com.mireto.app.data.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PushService : FirebaseMessagingService() {

    override fun onMessageReceived(rm: RemoteMessage) {
        val d = rm.data; val app = MzApp.app
        when (d["type"]) {
            "call" -> {
                // A call push without debateId is dropped before any acknowledgement or UI.
                if (d["debateId"].isNullOrEmpty()) return
                post("/api/call-ringing", d)
                if (app.foreground) {
                    // Call.incoming is posted to the main looper because FCM delivers messages on
                    // a background thread.
                    Handler(mainLooper).post {
                        Call.incoming(this, d["debateId"] ?: "", d["code"] ?: "",
                            d["chatId"] ?: "", d["caller"] ?: "", d["avatar"] ?: "",
                            d["video"] == "true")
                    }
                } else {
                    runCatching { Notify.showCall(this, d) }.onFailure { Log.e("Mireto", "call notification", it) }
                }
            }
            "callend" -> {
                Notify.cancelCall(this, d["debateId"])
                Handler(mainLooper).post { Call.answeredElsewhere(d["debateId"] ?: "") }
            }
            "msg" -> {
                // A delivery acknowledgement goes out only when the push carries an "ak" value.
                if (d["ak"] != null) post("/api/push-dlv", d)
                if (!app.foreground) Notify.showMsg(this, d)
                app.hub.refresh()
            }
            else -> if (!app.foreground && !d["title"].isNullOrEmpty()) Notify.showMsg(this, d)
        }
    }

    override fun onNewToken(token: String) { register(token) }

    private fun post(path: String, d: Map<String, String>) {
        CoroutineScope(Dispatchers.IO).launch {
            // Every path gets the same five fields, and absent keys are sent as null. A failed
            // post is swallowed and not retried.
            runCatching { MzApp.app.api.post(path, json("debateId" to d["debateId"], "uid" to d["uid"], "dk" to d["dk"], "chatId" to d["chatId"], "ak" to d["ak"])) }
        }
    }

    companion object {
        fun register(token: String? = null) {
            val app = MzApp.app
            // When signed out, nothing is sent and the token is not kept, so a token from
            // onNewToken is lost until register runs again.
            if (!app.session.signedIn) return
            val send: (String) -> Unit = { t ->
                CoroutineScope(Dispatchers.IO).launch {
                    runCatching { app.api.post("/api/me/push", json("token" to t, "platform" to "android", "device" to app.session.deviceId, "fs" to 2)) }
                }
            }
            // With no token given, the current token is fetched from FirebaseMessaging; errors
            // from starting that lookup are ignored.
            if (token != null) send(token)
            else runCatching { FirebaseMessaging.getInstance().token.addOnSuccessListener { send(it) } }
        }
    }
}
