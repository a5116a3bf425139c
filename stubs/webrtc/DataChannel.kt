// Stand-in for org.webrtc.DataChannel of stream-webrtc-android, compiled with the tests only: the two ends live in
// one process and each message is handed to the other end's observer on the engine thread (see PeerConnection.kt).
package org.webrtc

import java.nio.ByteBuffer

class DataChannel internal constructor(private val label: String) {
    class Init
    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)
    interface Observer {
        fun onBufferedAmountChange(previous: Long)
        fun onStateChange()
        fun onMessage(b: Buffer)
    }
    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    internal var other: DataChannel? = null
    @Volatile private var obs: Observer? = null
    @Volatile private var st = State.CONNECTING

    fun registerObserver(o: Observer) { obs = o }
    fun unregisterObserver() { obs = null }
    fun label() = label
    fun state() = st
    fun bufferedAmount() = 0L

    fun send(b: Buffer): Boolean {
        val o = other ?: return false
        if (st != State.OPEN) return false
        val d = ByteArray(b.data.remaining()).also { b.data.get(it) }
        Engine.thread.execute { o.obs?.onMessage(Buffer(ByteBuffer.wrap(d), b.binary)) }
        return true
    }

    internal fun open() { st = State.OPEN; obs?.onStateChange() }
    /** Closing one end closes the other after what was already sent, as a real channel does. */
    fun close() { if (st == State.CLOSED) return; st = State.CLOSED; obs?.onStateChange(); other?.let { o -> Engine.thread.execute { o.close() } } }
    fun dispose() = close()
}
