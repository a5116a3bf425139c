// Stand-in for org.webrtc.PeerConnection of stream-webrtc-android, compiled with the tests only (the device
// build keeps the real library). No native engine: the peer connections of one process find each other through
// their SDP text, ICE "connects" once both descriptions and a candidate are in, remote tracks carry no pixels,
// and data channels hand the bytes across. Callbacks run in order on one engine thread.
package org.webrtc

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** The engine thread and the live connections by key. */
internal object Engine {
    val thread = Executors.newSingleThreadExecutor { Thread(it, "webrtc-stand-in").apply { isDaemon = true } }
    val pcs = ConcurrentHashMap<String, PeerConnection>()
    private val n = AtomicInteger()
    fun key(p: String) = p + n.incrementAndGet()
}

class PeerConnection internal constructor(private val obs: Observer) {
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class AdapterType { UNKNOWN }

    /** The callbacks this stand-in makes (the real interface has more). */
    interface Observer {
        fun onIceCandidate(c: IceCandidate)
        fun onIceConnectionChange(s: IceConnectionState)
        fun onDataChannel(dc: DataChannel)
        fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) {}
    }

    class RTCConfiguration(@JvmField var iceServers: List<IceServer>)

    class IceServer private constructor(@JvmField val urls: List<String>) {
        class Builder internal constructor(private val urls: List<String>) {
            /**
             * This stub drops the username and password; the real builder keeps them in the
             * IceServer.
             */
            fun setUsername(u: String?) = this
            fun setPassword(p: String?) = this
            fun createIceServer() = IceServer(urls)
        }
        companion object {
            @JvmStatic fun builder(url: String) = Builder(listOf(url))
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    private val key = Engine.key("pc")
    private val senders = CopyOnWriteArrayList<MediaStreamTrack>()
    private val channels = CopyOnWriteArrayList<DataChannel>()
    private val seen = mutableSetOf<String>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var peer: PeerConnection? = null
    private var heard = false
    private var state = IceConnectionState.NEW

    init { Engine.pcs[key] = this }
    private fun later(b: () -> Unit) = Engine.thread.execute(b)

    fun addTrack(t: MediaStreamTrack, streamIds: List<String>): RtpSender { senders += t; return RtpSender(t) }
    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel = DataChannel(label).also { channels += it }

    /** Names this connection, its tracks and channels; an opus line as a real offer has. */
    private fun sdp() = buildString {
        append("v=0\r\no=- $key 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=x-pc:$key\r\n")
        append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10\r\n")
        senders.forEach { append("a=x-track:${it.kind()} ${it.key}\r\n") }
        channels.forEach { append("a=x-dc:${it.label()}\r\n") }
    }

    fun createOffer(o: SdpObserver, c: MediaConstraints) = later { o.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp())) }
    fun createAnswer(o: SdpObserver, c: MediaConstraints) = later {
        if (remote == null) o.onCreateFailure("no remote offer")
        else o.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp()))
    }

    fun setLocalDescription(o: SdpObserver, d: SessionDescription) = later {
        local = d; o.onSetSuccess()
        // One host candidate is sent here whatever the ICE servers; the real connection gathers
        // its own candidates.
        obs.onIceCandidate(IceCandidate("0", 0, "candidate:$key 1 udp 2122260223 127.0.0.1 9 typ host"))
        check()
    }

    fun setRemoteDescription(o: SdpObserver, d: SessionDescription) = later {
        val other = Regex("a=x-pc:(\\S+)").find(d.description)?.groupValues?.get(1)?.let { Engine.pcs[it] }
            ?: return@later o.onSetFailure("unknown peer")
        remote = d; peer = other
        Regex("a=x-track:(\\w+) (\\S+)").findAll(d.description).forEach { m ->
            val (kind, id) = m.destructured
            if (seen.add(id)) obs.onAddTrack(RtpReceiver(if (kind == "video") VideoTrack("r$id") else AudioTrack("r$id")), arrayOf())
        }
        o.onSetSuccess(); check()
    }

    /**
     * Any candidate counts here, unparsed, and true comes back every time; the real call reports
     * whether the candidate was added.
     */
    fun addIceCandidate(c: IceCandidate): Boolean { later { heard = true; check() }; return true }

    private fun check() {
        if (state == IceConnectionState.NEW && local != null && remote != null && heard) {
            state = IceConnectionState.CONNECTED
            obs.onIceConnectionChange(IceConnectionState.CHECKING); obs.onIceConnectionChange(IceConnectionState.CONNECTED)
        }
        val p = peer ?: return
        if (state == IceConnectionState.CONNECTED && p.state == IceConnectionState.CONNECTED) { link(this, p); link(p, this) }
    }

    /** Announces [a]'s unpaired channels on [b]; both ends open. */
    private fun link(a: PeerConnection, b: PeerConnection) = a.channels.filter { it.other == null }.forEach { ch ->
        val o = DataChannel(ch.label()).also { it.other = ch; ch.other = it; b.channels += it }
        b.obs.onDataChannel(o); o.open(); ch.open()
    }

    /**
     * This stub queues close on the engine thread and returns at once; the real close returns only
     * after the connection has closed.
     */
    fun close() = later {
        if (state == IceConnectionState.CLOSED) return@later
        state = IceConnectionState.CLOSED; Engine.pcs.remove(key)
        channels.forEach { it.close() }
        obs.onIceConnectionChange(IceConnectionState.CLOSED)
    }
    fun dispose() = close()
}

class RtpSender internal constructor(private val t: MediaStreamTrack) { fun track(): MediaStreamTrack = t }
class RtpReceiver internal constructor(private val t: MediaStreamTrack) { fun track(): MediaStreamTrack = t }
