/*
 * TextureRenderer is itself a VideoSink that hands each frame to an EglRenderer drawing onto the
 * view's SurfaceTexture. init must be given an EGL context before frames can be drawn, and the
 * listener callbacks follow the view's surface lifecycle by creating the EGL surface, updating the
 * aspect ratio and releasing the surface.
 */
package com.mireto.app.call

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * A TextureView that renders incoming video frames through an EglRenderer onto its
 * SurfaceTexture.
 */
class TextureRenderer(c: Context) : TextureView(c), TextureView.SurfaceTextureListener, VideoSink {
    private val egl = EglRenderer("tile")

    init { surfaceTextureListener = this }

    fun init(ctx: EglBase.Context) { egl.init(ctx, EglBase.CONFIG_PLAIN, GlRectDrawer()) }
    fun setMirror(m: Boolean) { egl.setMirror(m) }
    fun addFrameListener(l: EglRenderer.FrameListener, scale: Float) = egl.addFrameListener(l, scale)
    fun release() { egl.release() }

    override fun onFrame(f: VideoFrame) { egl.onFrame(f) }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        egl.createEglSurface(st)
        // The height check avoids dividing by zero; a 1080x1920 surface gives a ratio of 0.5625.
        if (h > 0) egl.setLayoutAspectRatio(w.toFloat() / h)
    }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
        if (h > 0) egl.setLayoutAspectRatio(w.toFloat() / h)
    }
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        val latch = CountDownLatch(1)
        // Waits up to one second for the render thread to let go of the surface; returning true
        // then lets the view release the SurfaceTexture, even if the wait timed out.
        egl.releaseEglSurface { latch.countDown() }
        runCatching { latch.await(1, TimeUnit.SECONDS) }
        return true
    }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
