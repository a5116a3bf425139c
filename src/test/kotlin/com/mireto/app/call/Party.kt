/*
 * Test helpers for call and file-transfer tests. until spins the Robolectric main looper while
 * polling a condition. Party is a second user: its init registers and verifies an account over
 * plain HTTP, it opens raw OkHttp sockets to /ws for the hub and /call for the relay, records each
 * incoming frame in got and answers it in react. A peers list gets an offer, an offer gets an
 * answer, ice is added, and an ft request is served over a WebRTC data channel. One PeerConnection
 * held in pc is shared by the call path and the file path.
 */
package com.mireto.app.call

import android.os.Looper
import com.mireto.app.data.json
import com.mireto.app.data.str
import com.mireto.stub.Running
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Runs the main looper until [ok] holds (10 s at most). */
fun until(ok: () -> Boolean) {
    // Each of at most 1000 rounds runs pending main-thread work first and then checks, sleeping 10
    // ms between rounds, so the wait lasts about 10 s plus idle time.
    repeat(1000) { shadowOf(Looper.getMainLooper()).idle(); if (ok()) return; Thread.sleep(10) }
    throw AssertionError("timed out")
}

/** The other side of a call or transfer: an account on the stand-in, its raw sockets, a stand-in peer connection. */
class Party(private val srv: Running, email: String, name: String) {
    private val http = OkHttpClient()
    /** Every frame from both sockets, in order. */
    val got = CopyOnWriteArrayList<JSONObject>()
    val token: String
    val user: JSONObject
    val id get() = user.str("id")
    var relay: WebSocket? = null
    var hub: WebSocket? = null
    var pc: PeerConnection? = null
    /** Bytes served to an ft request (FileXfer's peer-to-peer fetch). */
    var file = ByteArray(0)
    /** Set: the transfer is cut (connection closed) after the bytes, before `__end__`. */
    var cut = false

    init {
        // No token exists yet, and the null argument leaves out the Authorization header.
        post("/api/register", json("email" to email, "password" to "secret123", "name" to name, "consent" to true, "age16" to true), null)
        // The verification code is read straight from the server; token and user both come from
        // this reply.
        val r = post("/api/verify", json("email" to email, "code" to srv.code(email), "device" to "party"), null)
        token = r.str("token"); user = r.getJSONObject("user")
    }

    fun post(path: String, body: JSONObject, tok: String? = token): JSONObject {
        val rq = Request.Builder().url(srv.base + path).post(body.toString().toRequestBody("application/json".toMediaType()))
        tok?.let { rq.header("Authorization", "Bearer $it") }
        // A blocking call; the body must be JSON or the JSONObject constructor throws, and a
        // missing body fails at !!.
        return http.newCall(rq.build()).execute().use { JSONObject(it.body!!.string()) }
    }

    fun has(t: String) = got.any { it.str("t") == t }

    private fun open(path: String, first: JSONObject) = http.newWebSocket(
        Request.Builder().url(srv.base.replaceFirst("http", "ws") + path).build(), object : WebSocketListener() {
            override fun onOpen(w: WebSocket, r: okhttp3.Response) { w.send(first.toString()) }
            // Runs on OkHttp's socket thread; the frame is recorded before react handles it.
            override fun onMessage(w: WebSocket, text: String) { JSONObject(text).also { got += it; react(it) } }
        })

    /** Opens the chat socket (rings, call ends, ft signalling). */
    fun listen() { hub = open("/ws", json("t" to "sub", "token" to token, "away" to false)) }

    /** Joins the call's room on the relay; as the newcomer it offers to whoever is there. */
    fun join(debateId: String, code: String) {
        relay = open("/call", json("t" to "join", "debateId" to debateId, "token" to token, "invite" to code, "name" to "", "device" to "party"))
    }

    fun connection(send: (JSONObject) -> Unit): PeerConnection {
        Rtc.init(com.mireto.app.MzApp.app)
        // No ICE servers are configured; each local candidate goes to send as candidate, sdpMid
        // and sdpMLineIndex, the fields cand reads back.
        return Rtc.factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate) = send(json("candidate" to c.sdp, "sdpMid" to c.sdpMid, "sdpMLineIndex" to c.sdpMLineIndex))
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
            override fun onDataChannel(dc: DataChannel) {}
        })!!
    }

    /** SDP steps: [then] runs once a description is set (locally created ones are also sent). */
    fun sdp(pc: PeerConnection, d: SessionDescription?, send: (SessionDescription) -> Unit) {
        val obs = object : SdpObserver {
            override fun onCreateSuccess(s: SessionDescription) { pc.setLocalDescription(this, s); send(s) }
            override fun onSetSuccess() {}
            override fun onCreateFailure(e: String?) {}
            override fun onSetFailure(e: String?) {}
        }
        // With no remote description the party creates an offer, which obs sets locally and passes
        // to send.
        if (d == null) pc.createOffer(obs, MediaConstraints())
        else pc.setRemoteDescription(object : SdpObserver by obs {
            // Only this override differs from obs: after a remote offer is set an answer is
            // created, which obs then sets and sends, while a remote answer ends the exchange
            // here. Failures are ignored in both observers.
            override fun onSetSuccess() { if (d.type == SessionDescription.Type.OFFER) pc.createAnswer(obs, MediaConstraints()) }
        }, d)
    }

    /**
     * Puts the target id into the given object itself before sending, and does nothing until join
     * has opened the relay.
     */
    private fun toRelay(to: String, o: JSONObject) { relay?.send(o.put("to", to).toString()) }

    /**
     * The existing pc is reused whatever the target, so a Party holds a single connection; the
     * first use adds an audio track, so the offer carries audio.
     */
    private fun pcFor(to: String) = pc ?: connection { toRelay(to, json("t" to "ice", "ice" to it)) }.also {
        it.addTrack(Rtc.factory.createAudioTrack("p", Rtc.factory.createAudioSource(MediaConstraints())), listOf("p")); pc = it
    }

    private fun react(m: JSONObject) {
        val from = m.str("from")
        // Only the first listed peer gets an offer, and an empty peers array sends nothing.
        when (m.str("t")) {
            "peers" -> m.getJSONArray("peers").optJSONObject(0)?.str("id")?.let { to ->
                sdp(pcFor(to), null) { toRelay(to, json("t" to "sdp", "sdp" to json("type" to "offer", "sdp" to it.description))) }
            }
            "sdp" -> m.getJSONObject("sdp").let { s ->
                sdp(pcFor(from), SessionDescription(SessionDescription.Type.fromCanonicalForm(s.str("type")), s.str("sdp"))) {
                    // Always labelled answer: send only runs for a description created here, and
                    // that happens only after a remote offer.
                    toRelay(from, json("t" to "sdp", "sdp" to json("type" to "answer", "sdp" to it.description)))
                }
            }
            "ice" -> m.getJSONObject("ice").let { pc?.addIceCandidate(cand(it)) }
            "ft" -> serve(m)
        }
    }

    /**
     * optInt yields 0 when sdpMLineIndex is missing.
     */
    private fun cand(c: JSONObject) = IceCandidate(c.str("sdpMid"), c.optInt("sdpMLineIndex"), c.str("candidate"))

    /** The uploader's side of FileXfer: offer a "file" channel, then meta, the bytes and `__end__`. */
    private fun serve(m: JSONObject) {
        // Each reply echoes the request's rid and goes back over the hub to the sender's socket,
        // with toSid set to the request's fromSid, so listen must have run first.
        val d = m.getJSONObject("data"); val rid = d.str("rid")
        fun say(o: JSONObject) = hub!!.send(json("t" to "ft", "to" to m.str("from"), "chatId" to m.str("chatId"),
            "toSid" to m.str("fromSid"), "data" to o.put("rid", rid)).toString())
        fun buf(b: ByteArray, bin: Boolean) = DataChannel.Buffer(java.nio.ByteBuffer.wrap(b), bin)
        when (d.str("kind")) {
            "req" -> {
                // A new connection replaces pc, and its candidates travel as ft messages of kind
                // ice.
                val p = connection { say(json("kind" to "ice", "c" to it)) }.also { pc = it }
                val ch = p.createDataChannel("file", DataChannel.Init())
                ch.registerObserver(object : DataChannel.Observer {
                    override fun onBufferedAmountChange(previous: Long) {}
                    override fun onMessage(b: DataChannel.Buffer) {}
                    override fun onStateChange() {
                        // State changes also fire while closing, so sending happens only once the
                        // channel is open.
                        if (ch.state() != DataChannel.State.OPEN) return
                        ch.send(buf(json("name" to "a.bin", "type" to "application/octet-stream", "size" to file.size).toString().toByteArray(), false))
                        // The whole file goes out as one binary message after the text metadata;
                        // with cut set the connection closes instead of sending __end__.
                        ch.send(buf(file, true)); if (cut) p.close() else ch.send(buf("__end__".toByteArray(), false))
                    }
                })
                sdp(p, null) { say(json("kind" to "offer", "sdp" to json("type" to "offer", "sdp" to it.description))) }
            }
            "answer" -> sdp(pc!!, SessionDescription(SessionDescription.Type.ANSWER, d.getJSONObject("sdp").str("sdp"))) {}
            "ice" -> pc?.addIceCandidate(cand(d.getJSONObject("c")))
        }
    }
}
