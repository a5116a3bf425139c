/*
 * Rtc is a singleton that builds the WebRTC factory once and owns the local microphone and camera
 * media used by calls. init must run before mic or camera, since both read factory and egl. camera
 * wires a capture chain in which the capturer feeds the video source, and the source's processor
 * sends each frame through Mirror, then Fx, then the source's sink. Camera errors schedule a
 * delayed restart on the main thread, pauseCamera and resumeCamera stop and restart capture, and
 * the two release methods clear the held objects so a later mic or camera call builds fresh ones.
 */
package com.mireto.app.call

import android.content.Context
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

object Rtc {
    lateinit var egl: EglBase; private set
    lateinit var factory: PeerConnectionFactory; private set
    /**
     * Guards init so repeated calls keep the first factory and EGL context; it is never reset, and
     * releasing media does not require calling init again.
     */
    private var ready = false

    fun init(ctx: Context) {
        if (ready) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext)
                .createInitializationOptions()
        )
        egl = EglBase.create()
        val adm = JavaAudioDeviceModule.builder(ctx.applicationContext)
            .setUseHardwareAcousticEchoCanceler(false)
            .setUseHardwareNoiseSuppressor(false)
            .setUseStereoInput(false)
            .setUseStereoOutput(false)
            .createAudioDeviceModule()
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        adm.release()
        ready = true
    }

    // local media objects
    private var audioSource: AudioSource? = null
    private var videoSource: VideoSource? = null
    private var capturer: CameraVideoCapturer? = null
    private var helper: SurfaceTextureHelper? = null
    var videoTrack: VideoTrack? = null
        private set
    var audioTrack: AudioTrack? = null
        private set
    var paused = false
        private set
    var front = true
        private set
    private val main = Handler(Looper.getMainLooper())
    private var restarting = false

    fun mic(): AudioTrack {
        // Returns the cached track, so every caller shares one microphone track until a release
        // clears it.
        audioTrack?.let { return it }
        // Hardware echo cancellation and noise suppression are turned off in init, so these
        // constraints request that processing from the audio source instead.
        val c = MediaConstraints()
        c.mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
        c.mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
        c.mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
        c.mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
        audioSource = factory.createAudioSource(c)
        return factory.createAudioTrack("mzaudio0", audioSource).also { audioTrack = it }
    }

    fun camera(ctx: Context): VideoTrack? {
        if (videoTrack != null) return videoTrack
        val enum = Camera2Enumerator(ctx)
        // Prefers the first front-facing camera, falls back to the first camera of any kind, and
        // returns null when the device has none.
        val name = enum.deviceNames.firstOrNull { enum.isFrontFacing(it) }
            ?: enum.deviceNames.firstOrNull() ?: return null
        front = enum.isFrontFacing(name)
        // Mirroring follows the chosen camera, so a back camera starts unflipped.
        mirror.on = front
        val cap = enum.createCapturer(name, object : CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraError(s: String?) { restartSoon() }
            override fun onCameraDisconnected() { restartSoon() }
            override fun onCameraFreezed(s: String?) { restartSoon() }
            override fun onCameraOpening(s: String?) {}
            override fun onFirstFrameAvailable() {}
            override fun onCameraClosed() {}
        }) ?: return null
        val h = SurfaceTextureHelper.create("mzcam", egl.eglBaseContext)
        val vs = factory.createVideoSource(false)
        cap.initialize(h, ctx.applicationContext, vs.capturerObserver)
        // Fx processes every captured frame of this source, after the front-camera mirror
        runCatching { vs.setVideoProcessor(object : VideoProcessor {
            // Mirror's sink is a wrapper that forwards into Fx, while Fx receives the real sink; a
            // null sink clears both stages together.
            override fun setSink(s: VideoSink?) { Fx.setSink(s); mirror.setSink(s?.let { VideoSink { f -> Fx.onFrameCaptured(f) } }) }
            override fun onFrameCaptured(frame: VideoFrame) = mirror.onFrameCaptured(frame)
            override fun onCapturerStarted(success: Boolean) = Fx.onCapturerStarted(success)
            override fun onCapturerStopped() = Fx.onCapturerStopped()
        }) }
        // Weak phones capture 640x360 at 15 fps and others 1280x720 at 24 fps; restartSoon and
        // resumeCamera repeat this same choice.
        if (weakPhone()) cap.startCapture(640, 360, 15)
        else cap.startCapture(1280, 720, 24)
        // Fields are stored only after capture has started, so restartSoon and pauseCamera act on
        // a capturer that was fully set up.
        capturer = cap; helper = h; videoSource = vs
        videoTrack = factory.createVideoTrack("mzvideo0", vs)
        return videoTrack
    }

    /** After a camera error, waits 1.2 s, then stops and restarts capture unless paused
     *  or a restart is already pending. */
    private fun restartSoon() {
        // The flag folds a burst of error, disconnect and freeze callbacks into one pending
        // restart.
        if (restarting || paused) return
        restarting = true
        main.postDelayed({
            restarting = false
            val cap = capturer ?: return@postDelayed
            // Paused is checked again because pauseCamera may run during the 1.2 s delay; capturer
            // is re-read because a release may have cleared it.
            if (paused) return@postDelayed
            runCatching { cap.stopCapture() }
            runCatching {
                if (weakPhone()) cap.startCapture(640, 360, 15)
                else cap.startCapture(1280, 720, 24)
            }
        }, 1200)
    }

    fun switchCamera(done: (Boolean) -> Unit = {}) {
        val cap = capturer ?: return
        cap.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            // The callback's flag tells whether the new camera faces front, so front and mirroring
            // follow it; on a switch error done is never called.
            override fun onCameraSwitchDone(b: Boolean) { front = b; mirror.on = b; done(b) }
            override fun onCameraSwitchError(s: String?) {}
        })
    }

    /**
     * Setting paused also stops restartSoon from scheduling a restart while the camera is
     * deliberately off.
     */
    fun pauseCamera() { paused = true; runCatching { capturer?.stopCapture() } }
    fun resumeCamera() {
        paused = false
        capturer?.let {
            runCatching {
                if (weakPhone()) it.startCapture(640, 360, 15)
                else it.startCapture(1280, 720, 24)
            }
        }
    }

    /**
     * A single thread runs successive releaseAsync jobs one after another in submission order.
     */
    private val bg: ExecutorService = Executors.newSingleThreadExecutor()

    /** Detaches the local media at once, then disposes the peer connections and the
     *  native objects on a background thread. */
    fun releaseAsync(pcs: List<PeerConnection>) {
        paused = false
        val cap = capturer; val vt = videoTrack; val vs = videoSource
        val h = helper; val at = audioTrack; val asrc = audioSource
        // Clearing the fields before the background work lets a new camera or mic call build new
        // objects while the old ones are still being disposed.
        capturer = null; videoTrack = null; videoSource = null; helper = null
        audioTrack = null; audioSource = null
        bg.execute {
            // Peer connections are disposed first, then capture is stopped before the capturer is
            // disposed, and each track before its source; each step is wrapped so one failure does
            // not skip the rest.
            pcs.forEach { runCatching { it.dispose() } }
            runCatching { cap?.stopCapture() }; runCatching { cap?.dispose() }
            runCatching { vt?.dispose() }; runCatching { vs?.dispose() }
            runCatching { h?.dispose() }; runCatching { at?.dispose() }
            runCatching { asrc?.dispose() }
        }
    }

    /** Stops and disposes all local media on the calling thread. */
    fun releaseMedia() {
        paused = false
        // Same order as releaseAsync, but peer connections are left to the caller.
        runCatching { capturer?.stopCapture() }; runCatching { capturer?.dispose() }; capturer = null
        runCatching { videoTrack?.dispose() }; videoTrack = null
        runCatching { videoSource?.dispose() }; videoSource = null
        runCatching { helper?.dispose() }; helper = null
        runCatching { audioTrack?.dispose() }; audioTrack = null
        runCatching { audioSource?.dispose() }; audioSource = null
    }

    /** True in Lite mode, on four or fewer cores, or with a heap limit under 200 MB. */
    fun weakPhone(): Boolean =
        Opts.lite() || Runtime.getRuntime().availableProcessors() <= 4 ||
            Runtime.getRuntime().maxMemory() < 200L shl 20

    /**
     * While [on], flips texture frames (horizontally for upright frames, vertically for
     * rotated ones) before passing them to the sink; other frames pass unchanged.
     */
    private val mirror = Mirror()
    private class Mirror : VideoProcessor {
        private var sink: VideoSink? = null

        override fun setSink(s: VideoSink?) {
            sink = s
        }

        // Volatile because camera setup and switch callbacks write it while the capture thread
        // reads it for each frame.
        @Volatile var on = true

        override fun onFrameCaptured(frame: VideoFrame) {
            val s = sink ?: return
            val buf = frame.buffer
            if (on && buf is VideoFrame.TextureBuffer) {
                val m = Matrix()
                // In normalized texture coordinates, centering, flipping and shifting back map x
                // to 1 - x, so 0.25 becomes 0.75.
                m.preTranslate(0.5f, 0.5f)
                // At 90 or 270 degrees the buffer is shown rotated, so flipping its vertical axis
                // gives a horizontal mirror on screen.
                if (frame.rotation % 180 == 0) m.preScale(-1f, 1f) else m.preScale(1f, -1f)
                m.preTranslate(-0.5f, -0.5f)
                val tb = buf.applyTransformMatrix(m, buf.width, buf.height)
                val f = VideoFrame(tb, frame.rotation, frame.timestampNs)
                s.onFrame(f)
                // Only the wrapper frame created here is released after the sink returns; the
                // incoming frame is left to its caller.
                f.release()
            } else {
                s.onFrame(frame)
            }
        }
        override fun onCapturerStarted(success: Boolean) {}
        override fun onCapturerStopped() {}
    }
}
