/*
 * Runs the app's single call, where each other participant has a direct peer connection. incoming
 * and outgoing store the call fields. begin starts local media, fetches ICE servers and then opens
 * the signalling socket. got applies each relay frame to the connections in pcs. Status goes IDLE
 * → RINGING_IN or OUTGOING → CONNECTING → LIVE → ENDED, and end drops it back to IDLE after 1.5 s.
 * The maps pcs, ready and pend are keyed by relay id and are cleared together in drop and end.
 * Socket and WebRTC callbacks reach this state only through main.post.
 */
package com.mireto.app.call

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.Hosts
import com.mireto.app.data.bool
import com.mireto.app.data.json
import com.mireto.app.data.objects
import com.mireto.app.data.str
import com.mireto.app.data.strings
import com.mireto.app.ui.I18n
import com.mireto.app.ui.toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * The one call of the app: rings, joins the call's room on the signalling socket and keeps one
 * peer connection per other participant. State is read on the main thread.
 */
object Call {
    /**
     * active counts IDLE and ENDED as no call, so a new call can start during the 1.5 s that ENDED
     * lasts.
     */
    enum class Status { IDLE, RINGING_IN, OUTGOING, CONNECTING, LIVE, ENDED }
    /**
     * video starts null and is filled by Observer.onAddTrack. cam and front start as false and
     * true and then follow the peer's "cam" frames.
     */
    data class Peer(val id: String, val name: String, val video: VideoTrack?, val cam: Boolean, val front: Boolean)

    /**
     * Every socket and WebRTC callback hops onto this handler before it reads or changes call
     * state.
     */
    val main = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed network job, such as a decline, hang-up or config fetch, from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _status = MutableStateFlow(Status.IDLE); val status: StateFlow<Status> = _status
    private val _peers = MutableStateFlow<Map<String, Peer>>(emptyMap()); val peers: StateFlow<Map<String, Peer>> = _peers
    val mic = MutableStateFlow(true)
    val cam = MutableStateFlow(false)
    val hasHeadset = MutableStateFlow(false)
    val out = MutableStateFlow("ear")
    /**
     * Wall-clock millis of the first LIVE, and 0 before that. live sets it only while it is <= 0,
     * so an ICE restart does not reset the call timer.
     */
    val since = MutableStateFlow(0L)
    /**
     * Our camera track for preview. It is set in begin for video calls or by the first toggleCam,
     * and cleared in end.
     */
    val local = MutableStateFlow<VideoTrack?>(null)
    /** The callee's device rings (caller side). */
    val rang = MutableStateFlow(false)

    /**
     * An outgoing call stores the callee's name here too. begin and toggleCam use it as the
     * service title.
     */
    var title = ""; private set
    var avatar = ""; private set
    var video = false; private set
    var debateId = ""; private set
    var code = ""; private set
    var chatId = ""; private set
    /** Relay id to ask for again after a reconnect. */
    var resume = ""; private set
    /**
     * The current signalling socket, null before connect and after a drop. The listener compares
     * each event's socket with it, so a replaced socket's frames are ignored.
     */
    var ws: WebSocket? = null; private set
    val active get() = _status.value != Status.IDLE && _status.value != Status.ENDED
    /** Per peer: remote description set; ICE candidates that came before it. */
    val ready = HashMap<String, Boolean>()
    val pend = HashMap<String, MutableList<IceCandidate>>()

    private val pcs = HashMap<String, PeerConnection>()
    private var ctx: Context? = null
    private var route: AudioRoute? = null
    /**
     * Our relay id from the "peers" frame, compared with a peer id to pick which side restarts
     * ICE. It is empty until that frame, and "" sorts before any non-empty id.
     */
    private var me = ""
    private var ice = listOf<PeerConnection.IceServer>()

    fun incoming(ctx: Context, debateId: String, code: String, chatId: String, title: String, avatar: String, video: Boolean) {
        // One call at a time; a repeated ring of the same call changes nothing.
        if (active) return
        set(ctx, debateId, code, chatId, title, avatar, video)
        _status.value = Status.RINGING_IN
        Ringer.start(ctx)
    }

    /**
     * Unlike incoming, this starts media and signalling at once. Status stays OUTGOING until a
     * "peers" or "join" frame shows another participant.
     */
    fun outgoing(ctx: Context, debateId: String, code: String, chatId: String, name: String, avatar: String, video: Boolean) {
        if (active) return
        set(ctx, debateId, code, chatId, name, avatar, video)
        _status.value = Status.OUTGOING
        begin()
    }

    /**
     * Clears the previous call's relay id, resume id, ring flag and timer, so a new call cannot
     * resume or time from the old one. Only the application context is kept.
     */
    private fun set(c: Context, d: String, k: String, ch: String, t: String, a: String, v: Boolean) {
        ctx = c.applicationContext; debateId = d; code = k; chatId = ch; title = t; avatar = a; video = v
        resume = ""; me = ""; rang.value = false; since.value = 0L
    }

    fun accept() {
        if (_status.value != Status.RINGING_IN) return
        Ringer.stop()
        _status.value = Status.CONNECTING
        begin()
    }

    /**
     * decline has no status check of its own; end ignores the call if it is no longer active.
     * debateId is copied before end so the request names the call being declined.
     */
    fun decline() {
        val id = debateId
        scope.launch { declineCall(id) }
        end()
    }

    fun hangUp() {
        if (!active) return
        // A ringing call is declined instead, so the server gets a decline rather than a hang-up.
        if (_status.value == Status.RINGING_IN) return decline()
        val id = debateId
        // "leave" must go out before end nulls ws, or it would never reach the room.
        ws?.send(json("t" to "leave").toString())
        scope.launch { hangUpCall(id) }
        end()
    }

    /**
     * Rings the given users into the running call. A refused invite shows the server's error in [ctx]
     * and cancels the caller's coroutine, so what waits for it (the add dialog) stays open.
     */
    suspend fun add(ctx: Context, ids: List<String>) {
        try { MzApp.app.api.post("/api/calls/invite", json("debateId" to debateId, "ids" to JSONArray(ids))) }
        catch (e: ApiError) { toast(ctx, I18n.err(e.code)); throw CancellationException(e.code) }
    }

    /** Local media, audio route, foreground service, then the signalling socket. */
    private fun begin() {
        // Returns quietly if set never stored a context.
        val c = ctx ?: return
        Rtc.init(c)
        // The mic is forced back on and the camera follows the call type, so a new call does not
        // inherit the last call's toggles.
        mic.value = true; cam.value = video
        Rtc.mic()
        if (video) local.value = Rtc.camera(c)
        // onChange keeps hasHeadset and out in step with the route. The same two reads run once
        // after start to give the initial values.
        route = AudioRoute(c).also { r ->
            r.onChange = { hasHeadset.value = r.headset(); out.value = r.target() }
            r.start(video); hasHeadset.value = r.headset(); out.value = r.target()
        }
        CallService.start(c, title, cam = video)
        scope.launch {
            // A failed config request becomes null instead of an exception, so the socket is still
            // opened.
            val arr = runCatching { MzApp.app.api.get("/api/config").optJSONArray("iceServers") }.getOrNull()
            val list = arr.objects { e ->
                val urls = e.optJSONArray("urls")?.strings() ?: listOf(e.str("urls")).filter { it.isNotEmpty() }
                if (urls.isEmpty()) null else PeerConnection.IceServer.builder(urls)
                    .setUsername(e.str("username")).setPassword(e.str("credential")).createIceServer()
            }
            // Back on main, this connects only if the call is still on and no socket exists, so a
            // hang-up during the fetch opens nothing.
            main.post { ice = list; if (active && ws == null) connect(false) }
        }
    }

    /**
     * back = true makes the listener add the stored resume id to its join frame.
     */
    private fun connect(back: Boolean) {
        val s = MzApp.app.session
        ws = MzApp.app.api.http.newWebSocket(Request.Builder().url(Hosts.call).build(), CallSocketListener(s.token.orEmpty(), back))
    }

    /** Leaves the call here: stops ringing, media, route and service; IDLE shortly after. */
    private fun end() {
        // The active check lets decline, hangUp and remote end frames all reach end without
        // tearing down twice.
        if (!active) return
        _status.value = Status.ENDED
        Ringer.stop()
        route?.stop(); route = null
        ctx?.let { CallService.stop(it) }
        // ws is nulled before close, so the listener's identity check keeps onClosed from calling
        // lost for this socket.
        val w = ws; ws = null; runCatching { w?.close(1000, null) }
        // A copy of the connections is handed over before pcs is cleared.
        Rtc.releaseAsync(pcs.values.toList())
        pcs.clear(); ready.clear(); pend.clear(); _peers.value = emptyMap()
        local.value = null; since.value = 0L; rang.value = false
        // The status goes to IDLE only if it is still ENDED 1.5 s later; a call started meanwhile
        // keeps its status.
        main.postDelayed({ if (_status.value == Status.ENDED) _status.value = Status.IDLE }, 1500)
    }

    fun toggleMic() {
        mic.value = !mic.value
        Rtc.audioTrack?.setEnabled(mic.value)
    }

    fun toggleCam() {
        val c = ctx ?: return
        val on = !cam.value
        if (on && Rtc.videoTrack == null) {
            // First camera in a voice call: add the track and offer again to everyone.
            val t = Rtc.camera(c) ?: return
            local.value = t
            pcs.forEach { (pid, pc) ->
                pc.addTrack(t, listOf("mz"))
                pc.createOffer(MakeOfferSdpObserver(pc, pid), MediaConstraints())
            }
            CallService.start(c, title, cam = true)
        } else if (on) Rtc.resumeCamera() else Rtc.pauseCamera()
        Rtc.videoTrack?.setEnabled(on)
        cam.value = on
        // The room learns the new flag. With ws null it is dropped, but the next "peers" or "join"
        // frame resends it.
        sendState()
    }

    fun switchCamera() { Rtc.switchCamera { main.post { sendState() } } }

    fun setOut(p: String) {
        val r = route ?: return
        r.choose(p); out.value = r.target()
    }

    /**
     * This ends the call only while it rings here for the same debate id, and makes no server
     * request.
     */
    fun answeredElsewhere(id: String) { if (id == debateId && _status.value == Status.RINGING_IN) end() }

    fun ringingThere(id: String) { if (id == debateId && _status.value == Status.OUTGOING) rang.value = true }

    fun endedRemotely(id: String) { if (id == debateId) end() }

    fun note(s: String) { Log.i("MzCall", s) }

    /** Our camera state for the others (relayed to the whole room). */
    private fun sendState() {
        ws?.send(json("t" to "cam", "cam" to cam.value, "front" to Rtc.front).toString())
    }

    /** Sends {sdp:…} or {ice:…} to one peer through the relay. */
    fun signalOut(pid: String, o: JSONObject) {
        // The first key names the frame type, so callers pass a single-key object. For example,
        // {ice:{…}} goes out as {ice:{…}, t:"ice", to:pid}.
        val t = o.keys().next()
        ws?.send(o.put("t", t).put("to", pid).toString())
    }

    /**
     * Returns the existing connection, or builds one with the current ice list and marks it not
     * ready. The mic track is attached, plus the video track if one exists. A null from
     * createPeerConnection stores nothing.
     */
    private fun pc(pid: String): PeerConnection? = pcs[pid] ?: Rtc.factory
        .createPeerConnection(PeerConnection.RTCConfiguration(ice), Observer(pid))?.also { pc ->
            pcs[pid] = pc; ready[pid] = false
            pc.addTrack(Rtc.mic(), listOf("mz"))
            Rtc.videoTrack?.let { pc.addTrack(it, listOf("mz")) }
        }

    private fun drop(pid: String) {
        pcs.remove(pid)?.let { runCatching { it.close() } }
        ready.remove(pid); pend.remove(pid)
    }

    /** A frame from the relay. */
    fun got(m: JSONObject) {
        // Frames that arrive after end are ignored.
        if (!active) return
        val from = m.str("from")
        when (m.str("t")) {
            "peers" -> {
                me = m.str("id"); resume = m.str("resume")
                // We are the newcomer (or back after a drop): offer to everyone already there.
                m.optJSONArray("peers").objects { it }.forEach { p ->
                    val pid = p.str("id"); drop(pid)
                    _peers.value += pid to Peer(pid, p.str("name"), null, false, true)
                    pc(pid)?.let { it.createOffer(MakeOfferSdpObserver(it, pid), MediaConstraints()) }
                }
                if (_peers.value.isNotEmpty() && _status.value == Status.OUTGOING) _status.value = Status.CONNECTING
                sendState()
            }
            "join" -> {
                // The newcomer sends the offers, so a join only records the peer. Its connection
                // is built when its offer arrives as "sdp".
                val pid = m.str("id")
                _peers.value += pid to Peer(pid, m.str("name"), null, false, true)
                if (_status.value == Status.OUTGOING) _status.value = Status.CONNECTING
                sendState()
            }
            "left" -> { drop(m.str("id")); _peers.value -= m.str("id") }
            "cam" -> _peers.value[from]?.let { _peers.value += from to it.copy(cam = m.bool("cam"), front = m.bool("front")) }
            "sdp" -> {
                val d = m.optJSONObject("sdp") ?: return
                val type = d.str("type")
                // An offer resets ready, so candidates that arrive during renegotiation wait in
                // pend.
                if (type == "offer") ready[from] = false
                // For a newcomer's first offer, this is where its connection gets created.
                val pc = pc(from) ?: return
                pc.setRemoteDescription(SignalSdpObserver(from, type, pc),
                    SessionDescription(SessionDescription.Type.fromCanonicalForm(type), d.str("sdp")))
            }
            "ice" -> {
                val c = m.optJSONObject("ice") ?: return
                // A missing sdpMLineIndex reads as 0 through optInt.
                val cand = IceCandidate(c.str("sdpMid"), c.optInt("sdpMLineIndex"), c.str("candidate"))
                if (ready[from] == true) pcs[from]?.addIceCandidate(cand) else pend.getOrPut(from) { mutableListOf() } += cand
            }
            "end", "error" -> { note("relay " + m); end() }
        }
    }

    /** The signalling socket dropped: come back with the same relay id. */
    fun lost() {
        // While active, this retries once after 2 s with back = true, but only if no other socket
        // was opened meanwhile. If that socket also fails, lost runs again, so retries repeat
        // every 2 s.
        ws = null
        if (!active) return
        note("line lost")
        main.postDelayed({ if (active && ws == null) connect(true) }, 2000)
    }

    /**
     * Every connected or completed peer calls this; only the first one changes status.
     */
    private fun live() {
        if (_status.value == Status.LIVE || !active) return
        _status.value = Status.LIVE
        if (since.value <= 0L) since.value = System.currentTimeMillis()
    }

    /** Opus tuning on every description: in-band FEC, and a low bitrate in saver mode. */
    fun voice(sdp: String): String {
        // Finds the payload type of the first opus rtpmap ("a=rtpmap:111 opus/48000/2" gives 111)
        // and rewrites only that fmtp line. For example, "a=fmtp:111 minptime=10" gets
        // ";useinbandfec=1" appended. Without an opus rtpmap the text comes back unchanged.
        val pt = Regex("a=rtpmap:(\\d+) opus/").find(sdp)?.groupValues?.get(1) ?: return sdp
        return sdp.replace(Regex("a=fmtp:$pt [^\\r\\n]*")) { f ->
            var v = f.value
            if ("useinbandfec" !in v) v += ";useinbandfec=1"
            if (Opts.saver() && "maxaveragebitrate" !in v) v += ";maxaveragebitrate=16000"
            v
        }
    }

    /**
     * A base observer that only logs failures; subclasses override the success callbacks they
     * need.
     */
    open class Sdp : SdpObserver {
        override fun onCreateSuccess(d: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) { Log.w("MzCall", "sdp: $error") }
        override fun onSetFailure(error: String) { Log.w("MzCall", "sdp: $error") }
    }

    /** Events of the connection to one peer. */
    class Observer(val pid: String) : PeerConnection.Observer {
        /**
         * The candidate goes out in the {candidate, sdpMid, sdpMLineIndex} shape that the "ice"
         * frame in got reads back.
         */
        override fun onIceCandidate(c: IceCandidate) {
            main.post { signalOut(pid, json("ice" to json("candidate" to c.sdp, "sdpMid" to c.sdpMid, "sdpMLineIndex" to c.sdpMLineIndex))) }
        }
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {
            main.post {
                note("ice $s " + pid.takeLast(4))
                when (s) {
                    // containsKey ignores events from a connection that was already dropped.
                    PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> if (pcs.containsKey(pid)) live()
                    // One side restarts: the smaller relay id.
                    PeerConnection.IceConnectionState.FAILED -> if (me < pid) pcs[pid]?.let {
                        // Only the side whose relay id sorts lower restarts, so the two ends never
                        // send crossing offers.
                        it.createOffer(RestartSdpObserver(it, pid), MediaConstraints().apply {
                            mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true")) })
                    }
                    else -> {}
                }
            }
        }
        override fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) {
            // Audio tracks are ignored here.
            val t = r.track() as? VideoTrack ?: return
            t.addSink(FirstPictureSink(this, t))
            // Only a peer already in the map gets its video set; an unknown id changes nothing.
            main.post { _peers.value[pid]?.let { _peers.value += pid to it.copy(video = t) } }
        }
        override fun onSignalingChange(s: PeerConnection.SignalingState) {}
        override fun onIceConnectionReceivingChange(b: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
        override fun onAddStream(s: MediaStream) {}
        override fun onRemoveStream(s: MediaStream) {}
        override fun onDataChannel(dc: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }
}
