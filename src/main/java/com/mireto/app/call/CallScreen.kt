package com.mireto.app.call

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

@Composable
fun VideoView(
    track: VideoTrack,
    mirror: Boolean,
    modifier: Modifier = Modifier,
    fill: Boolean = true,
    textureView: Boolean = false
) {
    // Re-mount the native renderer on every lifecycle start after the first,
    // and whenever the renderer reports it is stuck while frames keep flowing.
    var soft by remember { mutableIntStateOf(0) }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        var first = true
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_START) {
                // Adding the observer replays ON_START when the owner is already started, so the
                // first one is skipped; the current renderer already covers it.
                if (first) { first = false } else { soft++ }
            }
        }
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs) }
    }
    // Bumping soft discards this whole subtree, so the old view is released and a fresh view,
    // holder and counter are created.
    key(soft) {
        Renderer(track, mirror, modifier, fill, textureView) {
            // Stuck with frames still arriving → remount the renderer.
            if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) soft++
        }
    }
}

// The stuck probe keys only on the view. arrived counts onFrame calls PER
// RENDERER so the stuck check is "frames are actually flowing but the attach
// was botched".
@Composable
private fun Renderer(
    track: VideoTrack,
    mirror: Boolean,
    modifier: Modifier,
    fill: Boolean,
    textureView: Boolean,
    onStuck: () -> Unit
) {
    val holder = remember { mutableStateOf<View?>(null) }
    // Lives inside key(soft), so each remount starts counting from zero.
    val arrived = remember { AtomicInteger(0) }
    AndroidView(
        factory = { ctx ->
            val view: View = if (textureView) {
                TextureRenderer(ctx).apply {
                    init(Rtc.egl.eglBaseContext)
                }
            } else {
                SurfaceViewRenderer(ctx).apply {
                    init(Rtc.egl.eglBaseContext, null)
                    setScalingType(
                        if (fill) RendererCommon.ScalingType.SCALE_ASPECT_FILL
                        else RendererCommon.ScalingType.SCALE_ASPECT_FIT
                    )
                    setEnableHardwareScaler(true)
                }
            }
            holder.value = view
            view
        },
        modifier = modifier,
        update = {
            when (it) {
                is TextureRenderer -> it.mirror = mirror
                is SurfaceViewRenderer -> it.setMirror(mirror)
            }
        }
    )
    // Keyed on BOTH track and the created view so a renderer re-mount (same
    // track, new view) re-attaches the sink.
    val v = holder.value
    // Runs again once the view exists, since v is null on the first composition.
    DisposableEffect(track, v) {
        val view = holder.value
        val sink: VideoSink? = when (view) {
            is TextureRenderer -> VideoSink { f -> arrived.incrementAndGet(); view.onFrame(f) }
            is SurfaceViewRenderer -> VideoSink { f -> arrived.incrementAndGet(); view.onFrame(f) }
            else -> null
        }
        // A failing addSink is swallowed; the view then just never receives frames.
        if (sink != null) runCatching { track.addSink(sink) }
        onDispose { if (sink != null) runCatching { track.removeSink(sink) } }
    }
    // Stuck probe: after a warm-up, repeatedly checks whether the view renders
    // a frame while the sink keeps receiving them. If no frame is rendered in
    // a round yet at least 5 frames arrived, the view is reported as stuck.
    LaunchedEffect(v) {
        val view = holder.value ?: return@LaunchedEffect
        // Grace window: let the camera warm up / first good frame arrive.
        delay(6_000)
        // The first check starts 8.5 s after the view appears.
        delay(2_500)
        while (true) {
            // Frames counted within the 1.5 s window below; at 30 fps roughly 45 arrive, so
            // requiring 5 avoids flagging a stalled source.
            val before = arrived.get()
            val good = AtomicBoolean(false)
            runCatching {
                if (view is TextureRenderer) view.addFrameListener({ _ -> good.set(true) }, 0f)
                else if (view is SurfaceViewRenderer) view.addFrameListener({ _ -> good.set(true) }, 0f)
            }
            delay(1_500)
            // Frames arrived but none was rendered ⇒ stuck.
            if (!good.get() && arrived.get() - before >= 5) break
            delay(2_500)
        }
        // Only reached after a stuck round; otherwise the loop runs until v changes or the
        // composable leaves, which cancels it.
        onStuck()
    }
    // Keyed on Unit, so the view is released once, when this Renderer leaves composition,
    // including a remount.
    DisposableEffect(Unit) {
        onDispose {
            when (val view = holder.value) {
                is TextureRenderer -> view.release()
                is SurfaceViewRenderer -> view.release()
            }
        }
    }
}
