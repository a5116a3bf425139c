// Stand-in for org.webrtc.PeerConnectionFactory, EglBase and the codec factories of stream-webrtc-android,
// compiled with the tests only: nothing native is loaded; the factory hands out the stand-in connections and tracks.
package org.webrtc

import android.content.Context
import org.webrtc.audio.AudioDeviceModule

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() { fun createInitializationOptions() = InitializationOptions() }
        companion object { @JvmStatic fun builder(c: Context) = Builder() }
    }
    class Builder internal constructor() {
        fun setAudioDeviceModule(m: AudioDeviceModule?) = this
        fun setVideoEncoderFactory(f: VideoEncoderFactory?) = this
        fun setVideoDecoderFactory(f: VideoDecoderFactory?) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    /**
     * The configuration is ignored and a connection always comes back; the real factory returns
     * null when native creation fails.
     */
    fun createPeerConnection(c: PeerConnection.RTCConfiguration, o: PeerConnection.Observer): PeerConnection? = PeerConnection(o)
    fun createAudioSource(c: MediaConstraints?) = AudioSource()
    fun createAudioTrack(id: String, s: AudioSource?) = AudioTrack(id)
    fun createVideoSource(screencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, s: VideoSource?) = VideoTrack(id)

    companion object {
        // Nothing is loaded here; the real call loads the native library.
        @JvmStatic fun initialize(o: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

interface VideoEncoderFactory
interface VideoDecoderFactory
class DefaultVideoEncoderFactory(c: EglBase.Context?, intelVp8: Boolean, h264High: Boolean) : VideoEncoderFactory
class DefaultVideoDecoderFactory(c: EglBase.Context?) : VideoDecoderFactory

interface EglBase {
    interface Context
    val eglBaseContext: Context
    fun release()
    companion object {
        @JvmField val CONFIG_PLAIN = IntArray(0)
        @JvmStatic fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context {}
            override fun release() {}
        }
    }
}
