// Stand-in for the org.webrtc renderers of stream-webrtc-android (EglRenderer, SurfaceViewRenderer), compiled with
// the tests only: plain views that draw nothing, since the stand-in tracks carry no pixels.
package org.webrtc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.view.SurfaceView

class EglRenderer(name: String) : VideoSink {
    fun interface FrameListener { fun onFrame(b: Bitmap) }
    fun init(c: EglBase.Context?, config: IntArray?, d: RendererCommon.GlDrawer?) {}
    fun createEglSurface(t: SurfaceTexture?) {}
    fun setMirror(m: Boolean) {}
    fun setLayoutAspectRatio(r: Float) {}
    fun addFrameListener(l: FrameListener?, scale: Float) {}
    fun releaseEglSurface(done: Runnable) { done.run() }
    fun release() {}
    override fun onFrame(f: VideoFrame?) {}
}

class SurfaceViewRenderer(c: Context) : SurfaceView(c), VideoSink {
    fun init(c: EglBase.Context?, e: RendererCommon.RendererEvents?) {}
    fun setScalingType(t: RendererCommon.ScalingType?) {}
    fun setEnableHardwareScaler(b: Boolean) {}
    fun setMirror(m: Boolean) {}
    fun addFrameListener(l: EglRenderer.FrameListener?, scale: Float) {}
    fun release() {}
    override fun onFrame(f: VideoFrame?) {}
}
