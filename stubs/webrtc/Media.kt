// Stand-in for the org.webrtc tracks, sources and camera of stream-webrtc-android, compiled with the tests only:
// tracks exist and can be switched on and off but carry no pixels or sound; the "cameras" are named front and back.
package org.webrtc

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

open class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    internal val key = Engine.key("t")
    @Volatile private var on = true
    fun id() = id
    fun kind() = kind
    fun enabled() = on
    fun setEnabled(b: Boolean): Boolean { on = b; return true }
    open fun dispose() {}
}

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video") {
    private val sinks = CopyOnWriteArrayList<VideoSink>()
    fun addSink(s: VideoSink) { sinks += s }
    fun removeSink(s: VideoSink) { sinks -= s }
    override fun dispose() { sinks.clear() }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")

open class MediaSource { open fun dispose() {} }
class AudioSource internal constructor() : MediaSource()
class VideoSource internal constructor() : MediaSource() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {}
        override fun onCapturerStopped() {}
        override fun onFrameCaptured(frame: VideoFrame) {}
    }
    fun setVideoProcessor(p: VideoProcessor?) { p?.setSink(VideoSink { }) }
}

class Camera2Enumerator(c: Context) {
    /**
     * The real Camera2Enumerator lists the camera ids the device reports; this stub always gives
     * just front and back.
     */
    val deviceNames: Array<String> get() = arrayOf("front", "back")
    fun isFrontFacing(name: String) = name == "front"
    fun createCapturer(name: String, h: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer = Cam(name == "front")
}

private class Cam(var front: Boolean) : CameraVideoCapturer {
    override fun initialize(h: SurfaceTextureHelper?, c: Context?, o: CapturerObserver?) {}
    override fun startCapture(w: Int, h: Int, fps: Int) {}
    override fun stopCapture() {}
    override fun changeCaptureFormat(w: Int, h: Int, fps: Int) {}
    override fun dispose() {}
    override fun isScreencast() = false
    override fun switchCamera(h: CameraVideoCapturer.CameraSwitchHandler?) { front = !front; h?.onCameraSwitchDone(front) }
    /**
     * The name is ignored in this stub, which only flips facing; the real capturer switches to the
     * named camera.
     */
    override fun switchCamera(h: CameraVideoCapturer.CameraSwitchHandler?, name: String?) = switchCamera(h)
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}
    companion object { @JvmStatic fun create(name: String, ctx: EglBase.Context?) = SurfaceTextureHelper() }
}
