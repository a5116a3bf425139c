/*
 * Connects one OkHttp WebSocket to the shared Call state. When the socket opens it sends a join
 * message. Each later parsed message, failure or close is posted through Call.main. That event is
 * passed on only while this socket is still Call.ws, so events from a socket that has been
 * replaced are dropped.
 */
package com.mireto.app.call

import com.mireto.app.MzApp
import com.mireto.app.data.json
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class CallSocketListener(private val token: String, private val back: Boolean) : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket, response: Response) {
        Call.main.post { Call.note("line open") }
        val join = json("t" to "join", "debateId" to Call.debateId, "token" to token, "invite" to Call.code, "name" to "", "device" to MzApp.app.session.deviceId)
        // The resume value goes out only when back is true and Call.resume is non-empty, so a
        // first join never carries it.
        if (back && Call.resume.isNotEmpty()) {
            join.put("resume", Call.resume)
        }
        webSocket.send(join.toString())
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Text that is not a JSON object is dropped silently.
        val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
        Call.main.post {
            if (Call.ws === webSocket) {
                Call.got(msg)
            }
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        Call.main.post {
            if (Call.ws === webSocket) {
                Call.lost()
            }
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        Call.main.post {
            if (Call.ws === webSocket) {
                Call.lost()
            }
        }
    }
}
