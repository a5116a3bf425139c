/*
 * Applies live effects to captured WebRTC frames before they reach the sink. The light and warm
 * flags are loaded from Opts when the object initialises. set() updates a flag, persists it and
 * bumps changed so observers react. With both flags off, frames pass through untouched. Otherwise
 * each frame is converted to I420 and copied plane by plane into a new buffer, with the gamma
 * table applied to Y and fixed offsets to U and V. On any failure the original frame is forwarded
 * instead.
 */
package com.mireto.app.call

import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.pow
import kotlinx.coroutines.flow.MutableStateFlow
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink

/** Video effects on captured frames, applied as a VideoProcessor.
 *  Low-light boost = luminance gamma-lift through a lookup table;
 *  Warm boosts red / cuts blue by shifting the chroma planes. */
object Fx : VideoProcessor {
    /**
     * Volatile because set() and the capture thread touch these flags from different threads.
     */
    @Volatile var light: Boolean = Opts.get("fx_light")
        private set
    @Volatile var warm: Boolean = Opts.get("fx_warm")
        private set
    /**
     * The value increments on every set, so collectors see a change even when a flag is toggled
     * back.
     */
    val changed = MutableStateFlow(0)
    fun set(k: String, on: Boolean) { if (k == "light") light = on else warm = on; Opts.set("" + k, on); changed.value++ }

    private var sink: VideoSink? = null
    /**
     * Each byte maps to (i/255)^0.72*247+8. For example, 0→8, 64→99 and 255→255, which lifts
     * shadows most.
     */
    private val gamma = ByteArray(256) { i -> ((i / 255.0).pow(0.72) * 247 + 8).toInt().coerceIn(0, 255).toByte() }
    override fun setSink(s: VideoSink?) { sink = s }
    override fun onFrameCaptured(frame: VideoFrame) {
        val s = sink ?: return
        if (!light && !warm) { s.onFrame(frame); return }
        // If the I420 conversion throws, the unmodified frame is delivered.
        val src = try { frame.buffer.toI420() } catch (_: Throwable) { null } ?: run { s.onFrame(frame); return }
        try {
            val w = src.width; val h = src.height
            val out = JavaI420Buffer.allocate(w, h)
            // Chroma planes are half size, rounded up; a width of 641 gives 321.
            val cw = (w + 1) / 2; val ch = (h + 1) / 2
            // One reusable row buffer sized to the luma width also fits every chroma row.
            val row = ByteArray(max(w, 1))
            for (y in 0 until h) {                              // luminance plane (row-by-row: stride may be padded)
                val sp = src.dataY; sp.position(src.strideY * y); sp.get(row, 0, w)
                if (light) for (x in 0 until w) row[x] = gamma[row[x].toInt() and 0xFF]
                val dp = out.dataY; dp.position(out.strideY * y); dp.put(row, 0, w)
            }
            fun copyPlane(sp: ByteBuffer, ss: Int, dp: ByteBuffer, ds: Int, offset: Int) {
                for (y in 0 until ch) {
                    sp.position(ss * y); sp.get(row, 0, cw)
                    // The offset is added and clamped; with warm on, a V sample of 250 plus 9
                    // becomes 255.
                    if (offset != 0) for (x in 0 until cw) row[x] = ((row[x].toInt() and 0xFF) + offset).coerceIn(0, 255).toByte()
                    dp.position(ds * y); dp.put(row, 0, cw)
                }
            }
            // With warm on, U gets -7, which reduces blue, and V gets +9, which adds red.
            copyPlane(src.dataU, src.strideU, out.dataU, out.strideU, if (warm) -7 else 0)
            copyPlane(src.dataV, src.strideV, out.dataV, out.strideV, if (warm) +9 else 0)
            // release() drops only this method's reference after delivery, so a sink that keeps
            // the frame must retain it itself.
            val processed = VideoFrame(out, frame.rotation, frame.timestampNs); s.onFrame(processed); processed.release()
        } catch (_: Throwable) { s.onFrame(frame) }
        finally { src.release() }
    }
    override fun onCapturerStarted(success: Boolean) {}
    override fun onCapturerStopped() {}
}
