/*
 * Draws the call screen from the state flows exposed by Call, Fx and Rtc: a full-screen main video
 * or avatar, movable corner tiles for other video sources, and chrome with status, controls and
 * menus that fades out while a video fills the screen. Each video goes through VideoView, which
 * wraps a WebRTC renderer and builds a fresh one after the app returns to the foreground or when a
 * probe finds that frames arrive but none is drawn. CallScreen picks the main tile from
 * selectedId, the peers that have video, and the local track. It keeps the hide timer and gesture
 * state in remembered Compose state. AddToCallDialog, RoundBtn, StatusPill, dur and CallDoodle are
 * the leaf pieces it composes.
 */
package com.mireto.app.call

import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.mireto.app.MzApp
import com.mireto.app.ui.Avatar
import com.mireto.app.ui.Mz
import com.mireto.app.ui.T
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/**
 * Shows a WebRTC video track inside a key(soft) block, so that each increment of soft throws away
 * the inner Renderer, together with its remembered state and native view, and composes a new one.
 * soft goes up on every ON_START of the lifecycle owner except the first, and whenever the
 * renderer reports that it is stuck while the owner is at least STARTED.
 */
@Composable
fun VideoView(
    track: VideoTrack,
    mirror: Boolean,
    modifier: Modifier = Modifier,
    fill: Boolean = true,
    textureView: Boolean = false,
    overlay: Boolean = false
) {
    // Re-mount the native renderer on every lifecycle start after the first,
    // and whenever the renderer reports it is stuck while frames keep flowing.
    var soft by remember { mutableIntStateOf(0) }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        var first = true
        // Adding an observer replays lifecycle events up to the current state, so a screen that is
        // already started gets one ON_START right away; first swallows that one so the initial
        // mount is not rebuilt.
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_START) {
                if (first) { first = false } else { soft++ }
            }
        }
        owner.lifecycle.addObserver(obs)
        // Removing the observer on dispose, or when owner changes, stops a stale observer from
        // bumping soft for a lifecycle this composable no longer follows.
        onDispose { owner.lifecycle.removeObserver(obs) }
    }
    key(soft) {
        // The onStuck callback checks the lifecycle state again, so a stuck report from the probe
        // while the app is in the background does not force a remount that nobody would see.
        Renderer(track, mirror, modifier, fill, textureView, overlay) {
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
    overlay: Boolean,
    onStuck: () -> Unit
) {
    // Holds the native view built by the factory, so the effects below can attach a sink to it,
    // probe it and release it. Writing it in the factory also recomposes this function with the
    // new view as key v.
    val holder = remember { mutableStateOf<View?>(null) }
    // Counts frames handed to this renderer's sink. Because it is remembered inside the key(soft)
    // block, a remount starts the count again from 0.
    val arrived = remember { AtomicInteger(0) }
    AndroidView(
        factory = { ctx ->
            val view: View = if (textureView) {
                // TextureRenderer gets only the shared EGL context. Scaling and z-order are set
                // only on the SurfaceViewRenderer branch, so fill and overlay have no effect here.
                TextureRenderer(ctx).apply {
                    init(Rtc.egl.eglBaseContext)
                }
            } else {
                SurfaceViewRenderer(ctx).apply {
                    // Both renderer kinds share Rtc.egl's base context, so they draw from the same
                    // EGL context as the rest of the video pipeline.
                    init(Rtc.egl.eglBaseContext, null)
                    setScalingType(
                        if (fill) RendererCommon.ScalingType.SCALE_ASPECT_FILL
                        else RendererCommon.ScalingType.SCALE_ASPECT_FIT
                    )
                    // The hardware scaler lets the surface buffer be sized to the video, with the
                    // compositor doing the scaling.
                    setEnableHardwareScaler(true)
                    // A tile over another video must sit above that video's surface.
                    setZOrderMediaOverlay(overlay)
                }
            }
            holder.value = view
            view
        },
        modifier = modifier,
        update = {
            when (it) {
                is TextureRenderer -> it.setMirror(mirror)
                is SurfaceViewRenderer -> it.setMirror(mirror)
            }
        }
    )
    // Keyed on BOTH track and the created view so a renderer re-mount (same
    // track, new view) re-attaches the sink.
    val v = holder.value
    DisposableEffect(track, v) {
        val view = holder.value
        // Each sink counts the frame before passing it to the view, which gives the stuck probe
        // its measure of incoming frames. If no view exists yet, sink is null and nothing is
        // attached; the recompose that follows, with the view as key v, runs this again.
        val sink: VideoSink? = when (view) {
            is TextureRenderer -> VideoSink { f -> arrived.incrementAndGet(); view.onFrame(f) }
            is SurfaceViewRenderer -> VideoSink { f -> arrived.incrementAndGet(); view.onFrame(f) }
            else -> null
        }
        // addSink and removeSink are wrapped in runCatching, so a failure from the track, for
        // example one already disposed, does not crash composition.
        if (sink != null) runCatching { track.addSink(sink) }
        onDispose { if (sink != null) runCatching { track.removeSink(sink) } }
    }
    // Stuck probe: after a warm-up, repeatedly checks whether the view renders
    // a frame while the sink keeps receiving them. If no frame is rendered in
    // a round yet at least 5 frames arrived, the view is reported as stuck.
    LaunchedEffect(v) {
        // The probe runs only for a created view. It restarts when v changes and is cancelled when
        // the renderer leaves composition, which is the only way it ends besides reporting a stuck
        // view.
        val view = holder.value ?: return@LaunchedEffect
        // Grace window: let the camera warm up / first good frame arrive.
        delay(6_000)
        // Together with the 6_000 ms above, the first round starts 8.5 s after the view appears.
        delay(2_500)
        while (true) {
            // Each round takes a snapshot of the frame count and a fresh flag. A frame listener on
            // the view sets the flag once it has actually drawn a frame.
            val before = arrived.get()
            val good = AtomicBoolean(false)
            runCatching {
                if (view is TextureRenderer) view.addFrameListener({ _ -> good.set(true) }, 0f)
                else if (view is SurfaceViewRenderer) view.addFrameListener({ _ -> good.set(true) }, 0f)
            }
            // Worked example: before = 100. After 1.5 s arrived is 130 and the flag is still
            // false, so 30 ≥ 5 and the loop breaks. If arrived were only 103, the track is just
            // slow or paused, and the probe waits another 2.5 s and tries again.
            delay(1_500)
            // Frames arrived but none was rendered ⇒ stuck.
            if (!good.get() && arrived.get() - before >= 5) break
            delay(2_500)
        }
        // Reached only through the break. The caller decides whether to remount.
        onStuck()
    }
    DisposableEffect(Unit) {
        // Releases the native renderer when this Renderer leaves composition, including on a
        // key(soft) remount, so each new view does not leave an old EGL surface behind.
        onDispose {
            when (val view = holder.value) {
                is TextureRenderer -> view.release()
                is SurfaceViewRenderer -> view.release()
            }
        }
    }
}

/**
 * Top-level call UI. It collects all Call flows as state, so any change recomposes the screen.
 * mini drops the doodle, shrinks the avatar to 64dp, and skips every gesture, tile and control.
 * locked disables both the drag-to-minimise gesture and the back arrow. onAccept and onMinimise
 * are supplied by the caller.
 */
@Composable
fun CallScreen(locked: Boolean = false, mini: Boolean = false, onAccept: () -> Unit = { Call.accept() }, onMinimise: () -> Unit = {}) {
    // The whole call UI. In mini mode only the main video or avatar is drawn; every
    // control and gesture lives in the !mini branch.
    val status by Call.status.collectAsState()
    val peers by Call.peers.collectAsState()
    val mic by Call.mic.collectAsState()
    val cam by Call.cam.collectAsState()
    val out by Call.out.collectAsState()
    val hasHeadset by Call.hasHeadset.collectAsState()
    var outMenu by remember { mutableStateOf(false) }
    var fxMenu by remember { mutableStateOf(false) }
    val fxChanged by Fx.changed.collectAsState()
    // Reading fxChanged here makes the screen recompose whenever Fx.changed emits, so Fx.light and
    // Fx.warm, which are plain fields, are read again for the effects button highlight.
    val fxOn = fxChanged >= 0 && (Fx.light || Fx.warm)
    val since by Call.since.collectAsState()
    val local by Call.local.collectAsState()
    // Which tile is the main view: null = default choice, "me" = own camera, else a peer id.
    var selectedId by remember { mutableStateOf<String?>(null) }
    // 1-second tick while the call has a start time, so elapsed time refreshes live.
    var tick by remember { mutableLongStateOf(0L) }
    // The loop ends once since is 0 or less and starts again whenever since changes.
    LaunchedEffect(since) { while (since > 0L) { tick = System.currentTimeMillis(); delay(1000) } }
    // Only peers that have a track and report cam on count as video sources, which is why
    // peer.video!! is used below without a further check.
    val videoPeers = peers.values.filter { it.video != null && it.cam }
    // Own camera fills the screen when chosen (or nobody else has video) and it is running.
    val selfSelected = (selectedId == "me" || videoPeers.isEmpty()) && local != null && cam
    // Fallbacks: if selectedId names a peer that left or stopped video, or is "me" while the own
    // camera is off, the first video peer becomes the main view. If there are no video peers and
    // no own camera, peer is null and the avatar is shown.
    val peer = if (selfSelected) null else videoPeers.firstOrNull { it.id == selectedId } ?: videoPeers.firstOrNull()
    // Chrome (status, back arrow, controls) fades out after 5s with no interaction.
    var showUi by remember { mutableStateOf(true) }
    var lastPoke by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Auto-hide applies only while a video fills the screen, the call is neither ringing in nor
    // ended, and neither menu is open. An open menu therefore keeps the chrome visible.
    val autoHide = (peer != null || selfSelected) && status != Call.Status.RINGING_IN &&
        status != Call.Status.ENDED && !outMenu && !fxMenu
    // Any change to showUi, lastPoke or autoHide cancels the running delay and starts a new 5 s
    // one. That is how poke() restarts the timer even when the chrome is already visible.
    LaunchedEffect(showUi, lastPoke, autoHide) {
        if (showUi && autoHide) {
            delay(5000)
            showUi = false
        }
    }
    // Going from hideable to not hideable, for example when a menu opens or the call ends, forces
    // the chrome back on so that it cannot stay hidden with no timer to bring it back.
    LaunchedEffect(autoHide) { if (!autoHide) showUi = true }
    // Any interaction shows the chrome again and restarts the hide timer.
    val poke = remember { { lastPoke = System.currentTimeMillis(); showUi = true } }

    val screenH = LocalConfiguration.current.screenHeightDp
    val dens = LocalDensity.current.density
    // The tap handler below is installed once with pointerInput(Unit); reading hideNow lets it see
    // the current autoHide instead of the value captured on first composition.
    val hideNow by rememberUpdatedState(autoHide)
    val minimize by rememberUpdatedState(onMinimise)   // so the pointerInput key doesn't need to change
    Box(Modifier.fillMaxSize().background(Color(0xFF05080F))) {
        // The doodle backdrop is drawn only behind the avatar, never in mini mode or under video.
        if (!mini && peer == null && !selfSelected) {
            CallDoodle(Modifier.fillMaxSize())
        }
        if (selfSelected) {
            // selfSelected already requires local to be non-null. The picture is mirrored
            // according to Rtc.front.
            VideoView(local!!, Rtc.front, Modifier.fillMaxSize())
        } else if (peer != null) {
            VideoView(peer.video!!, peer.front, Modifier.fillMaxSize())
        } else {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            // In mini mode only the 64dp avatar is drawn, with no name below it.
            Avatar(Call.title, Call.avatar, (if (mini) 64 else 128).dp)
            if (!mini) {
                Spacer(Modifier.height(16.dp))
                Text(Call.title, color = Color.White, fontSize = 26.sp)
            }
            }
        }
        // This full-screen box comes before the tiles and controls, so those siblings sit above it
        // and get touches first. Only touches outside them reach the tap and drag handlers here.
        if (!mini) {
            // Tap toggles the chrome; a drag down past a threshold minimizes the call.
            Box(Modifier.fillMaxSize()
                .pointerInput(Unit) {
                    // A tap hides the chrome only when it is showing and hiding is allowed.
                    // Otherwise it calls poke(), which shows the chrome and restarts the 5 s
                    // timer.
                    detectTapGestures(onTap = { if (showUi && hideNow) showUi = false else poke() })
                }
                .pointerInput(status, locked) {
                    // The handler restarts when status or locked change. Returning early installs
                    // no drag detector, so the gesture is off while ringing in or locked.
                    if (status == Call.Status.RINGING_IN) return@pointerInput   // let accept controls win
                    // Over the lock screen the call cannot go to the background.
                    if (locked) return@pointerInput
                    var dy = 0f
                    // dy is the net vertical travel of one drag, with upward movement subtracting.
                    // Worked threshold: 800dp × density 2.75 × 0.18 = 396 px downward before
                    // release minimises the call.
                    detectVerticalDragGestures(onDragStart = { dy = 0f }, onDragEnd = {
                        if (dy > screenH * dens * 0.18f) minimize()
                    }) { _, amt -> dy += amt }
                })
            AnimatedVisibility(showUi, Modifier.align(Alignment.TopCenter),
                enter = fadeIn(), exit = fadeOut()) {
                // StatusPill reads its own timer and ring state, so only the status is passed in.
                StatusPill(status)
            }
            // Top-left arrow sends the call to the background.
            if (!locked && status != Call.Status.RINGING_IN && status != Call.Status.ENDED) AnimatedVisibility(showUi, Modifier.align(Alignment.TopStart),
                enter = fadeIn(), exit = fadeOut()) {
                // The arrow calls onMinimise directly, not through minimize; the click handler is
                // rebuilt on each recompose and so already sees the current callback.
                Box(Modifier.statusBarsPadding().padding(start = 14.dp, top = 14.dp).size(44.dp).clip(CircleShape).background(Color(0x40000000))
                    .border(1.dp, Color.White.copy(alpha = 0.18f), CircleShape)
                    .clickable { onMinimise() },
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.KeyboardArrowDown, T("cu_min"), Modifier.size(28.dp), tint = Color.White)
                }
            }
            var addingDialog by remember { mutableStateOf(false) }
            // The ids already in the call are passed in so that the dialog can leave those people
            // out.
            if (addingDialog) AddToCallDialog(
                peers.keys,
                { addingDialog = false },
            )
            // Pinch to resize the corner tiles, drag to move them.
            var zoom by remember { mutableStateOf(1f) }
            var dx by remember { mutableStateOf(0f) }
            var dy by remember { mutableStateOf(0f) }
            var coords by remember { mutableStateOf<LayoutCoordinates?>(null) }
            // Tile width in dp at zoom 1. The tiles keep a 9:16 aspect, so a 68dp tile is about
            // 121dp tall.
            val tileBase = 68f
            // Caps a tile at a third of the screen width. For example, 411dp / 3 / 68 ≈ 2.01. On
            // screens narrower than 204dp the cap is held at 1, so coerceIn below keeps a valid
            // range.
            val maxZoom = (LocalConfiguration.current.screenWidthDp / 3f / tileBase).coerceAtLeast(1f)
            // AbsoluteAlignment.TopRight and absoluteOffset keep the stack on the right and moving
            // in screen directions, even in right-to-left layouts.
            Column(
                Modifier.align(AbsoluteAlignment.TopRight).statusBarsPadding().padding(top = 70.dp, end = 12.dp)
                    .absoluteOffset { IntOffset(dx.roundToInt(), dy.roundToInt()) }
                    .onGloballyPositioned { coords = it }
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            // requireUnconsumed = false lets the gesture start even when the
                            // tile's clickable has already handled the down event, so the stack
                            // can be dragged or pinched starting from a tile.
                            awaitFirstDown(requireUnconsumed = false)
                            do {
                                val ev = awaitPointerEvent()
                                // With two or more fingers down the event scales the tiles; with
                                // one it moves the stack. Consuming the changes keeps the
                                // full-screen tap and drag handlers underneath from also reacting.
                                if (ev.changes.count { it.pressed } >= 2) {
                                    // calculateZoom is the ratio of finger spread between events.
                                    // For example, zoom 1.2 × 1.5 = 1.8, which stays within the
                                    // range on a 411dp screen.
                                    zoom = (zoom * ev.calculateZoom()).coerceIn(1f, maxZoom)
                                    ev.changes.forEach { it.consume() }
                                } else {
                                    val pan = ev.calculatePan()
                                    // A zero pan is not consumed, so a plain tap with no movement
                                    // still reaches the tile's clickable.
                                    if (pan != Offset.Zero) {
                                        dx += pan.x
                                        dy += pan.y
                                        ev.changes.forEach { it.consume() }
                                    }
                                }
                            } while (ev.changes.any { it.pressed })
                        }
                    },
                verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                // Width of the tile at a given slot in the stack.
                val tileW = remember { { _: Int -> (tileBase * zoom).dp } }
                // slot numbers the tiles from top to bottom and is passed to tileW, which returns
                // tileBase × zoom for every slot, for example 68 × 1.5 = 102dp. The remembered
                // lambda reads zoom when it is called, so the widths follow the pinch.
                var slot = 0
                // Own camera tile, shown while a peer fills the main view.
                if (local != null && cam && !selfSelected) {
                    Box(Modifier.width(tileW(0)).aspectRatio(9f/16f)
                        .shadow(8.dp, RoundedCornerShape(16.dp))
                        .clip(RoundedCornerShape(16.dp)).background(Color.Black)
                        .border(1.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(16.dp))
                        .clickable { poke(); selectedId = "me" }) {
                        // overlay = true puts this surface in the media-overlay layer, so it shows
                        // above the full-screen video surface.
                        VideoView(local!!, Rtc.front, Modifier.fillMaxSize(), overlay = true)
                    }
                    slot = 1
                }
                // The peer already filling the main view is left out. At most five peer tiles are
                // drawn, so the stack holds up to six tiles including the own camera.
                videoPeers.filter { it.id != peer?.id }.take(5).forEach { p ->
                    Box(Modifier.width(tileW(slot++)).aspectRatio(9f/16f)
                        .shadow(8.dp, RoundedCornerShape(16.dp))
                        .clip(RoundedCornerShape(16.dp)).background(Color.Black)
                        .border(1.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(16.dp))
                        .clickable { poke(); selectedId = p.id }) {
                        VideoView(p.video!!, p.front, Modifier.fillMaxSize(), overlay = true)
                        // A single-line name label sits in the tile's bottom-left corner.
                        Text(p.name, Modifier.align(Alignment.BottomStart).padding(3.dp), color = Color.White, fontSize = 10.sp, maxLines = 1)
                    }
                }
            }
            // While ringing in, the decline and accept buttons are always visible and ignore
            // showUi, and no other controls are shown.
            if (status == Call.Status.RINGING_IN) {
                Row(Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 36.dp),
                    horizontalArrangement = Arrangement.spacedBy(70.dp)) {
                    RoundBtn(Icons.Filled.CallEnd, Color(0xFFE5484D), T("call_decline")) { Call.decline() }
                    // The accept icon is a camera for a video call and a handset for a voice call,
                    // based on Call.video.
                    RoundBtn(if (Call.video) Icons.Filled.Videocam else Icons.Filled.Call, Mz.green, T("call_accept")) { onAccept() }
                }
            } else AnimatedVisibility(showUi, Modifier.align(Alignment.BottomCenter),
                enter = fadeIn() + slideInVertically { it / 3 },
                exit = fadeOut() + slideOutVertically { it / 3 }) {
                Column(Modifier.navigationBarsPadding().padding(start = 14.dp, end = 14.dp, bottom = 16.dp)
                    .clip(RoundedCornerShape(26.dp))
                    .background(Brush.verticalGradient(listOf(Color(0x5C2A3350), Color(0x80141A2E))))
                    .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(26.dp))
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Controls
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // A muted mic gets a white background. Because active = !mic, its icon
                        // turns black so it stays visible on the white background.
                        RoundBtn(if (mic) Icons.Filled.Mic else Icons.Filled.MicOff, if (mic) Color(0x33FFFFFF) else Color.White, T(if (mic) "mute" else "unmute_me"), active = !mic) { poke(); Call.toggleMic() }
                        // Every control calls poke() first, so using a control restarts the 5 s
                        // hide timer.
                        RoundBtn(if (cam) Icons.Filled.Videocam else Icons.Filled.VideocamOff, Color(0x33FFFFFF), T(if (cam) "cu_cam_off" else "cu_cam_on")) {
                            poke()
                            Call.toggleCam()
                        }
                        // Flip camera only matters while the camera is on.
                        if (cam) {
                            RoundBtn(Icons.Filled.Cameraswitch, Color(0x33FFFFFF), T("cu_flip")) { poke(); Call.switchCamera() }
                        }
                        Box {
                            // out is compared with plain strings. Any value other than "speaker"
                            // or "headset" is shown as the earpiece.
                            val outIcon = when (out) { "speaker" -> Icons.AutoMirrored.Filled.VolumeUp; "headset" -> Icons.Filled.Headphones; else -> Icons.Filled.Hearing }
                            RoundBtn(outIcon, if (out == "speaker") Color.White else Color(0x33FFFFFF), T(when (out) { "speaker" -> "out_speaker"; "headset" -> "out_headset"; else -> "out_ear" }), active = out == "speaker") {
                                poke()
                                // With a headset plugged in the user picks the output; otherwise toggle ear/speaker.
                                if (hasHeadset) { outMenu = true } else Call.setOut(if (out == "speaker") "ear" else "speaker")
                            }
                            // Dismissing the menu or picking an item clears outMenu, which lets
                            // autoHide turn true again. The poke() call then starts a fresh 5 s
                            // timer.
                            DropdownMenu(outMenu, onDismissRequest = { outMenu = false; poke() }) {
                                DropdownMenuItem(text = { Text(T("out_ear")) }, onClick = { outMenu = false; poke(); Call.setOut("ear") }, leadingIcon = { Icon(Icons.Filled.Hearing, null) })
                                DropdownMenuItem(text = { Text(T("out_speaker")) }, onClick = { outMenu = false; poke(); Call.setOut("speaker") }, leadingIcon = { Icon(Icons.AutoMirrored.Filled.VolumeUp, null) })
                                DropdownMenuItem(text = { Text(T("out_headset")) }, onClick = { outMenu = false; poke(); Call.setOut("headset") }, leadingIcon = { Icon(Icons.Filled.Headphones, null) })
                            }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Camera effects menu, only while the camera is on.
                        if (cam) {
                            Box {
                                RoundBtn(Icons.Filled.AutoAwesome, if (fxOn) Color(0xFFF2B84B) else Color(0x33FFFFFF), T("cu_fx"), active = fxOn) {
                                    poke()
                                    fxMenu = true
                                }
                                DropdownMenu(fxMenu, onDismissRequest = { fxMenu = false; poke() }) {
                                    // Each item flips one effect using its current value, for
                                    // example light on becomes Fx.set("light", false). The change
                                    // then reaches this screen through Fx.changed.
                                    DropdownMenuItem(text = { Text(T("fx_light")) }, onClick = { fxMenu = false; poke(); Fx.set("light", !Fx.light) })
                                    DropdownMenuItem(text = { Text(T("fx_warm")) }, onClick = { fxMenu = false; poke(); Fx.set("warm", !Fx.warm) })
                                }
                            }
                        }
                        // Adding people is offered only while the call is being placed, connecting
                        // or live, not while idle, ringing in or ended.
                        if (status == Call.Status.LIVE || status == Call.Status.OUTGOING || status == Call.Status.CONNECTING) {
                            RoundBtn(Icons.Filled.PersonAdd, Color(0x33FFFFFF), T("cu_add")) { poke(); addingDialog = true }
                        }
                        // Hang-up does not call poke(); nothing is left to keep visible once the
                        // call ends.
                        RoundBtn(Icons.Filled.CallEnd, Color(0xFFE5484D), T("cu_end")) { Call.hangUp() }
                    }
                }
            }
        }
    }
}

// Lists chat members who are not yet in the call (and are not the current user),
// lets the user tick some of them and adds the ticked ones to the call.
@Composable
private fun AddToCallDialog(inCall: Set<String>, onClose: () -> Unit) {
    // The dialog reads chats and the session through the application singleton, not through
    // parameters.
    val app   = MzApp.app
    val ctx   = LocalContext.current
    val scope = rememberCoroutineScope()
    // me is null when there is no session user. Then no member matches it, and only the inCall
    // filter removes anyone.
    val me    = app.session.user?.id
    // Built once when the dialog opens, with no keys, so later changes to chats or to inCall do not
    // refresh the list. Members of request chats are left out, and someone in several chats
    // appears once, in the case-insensitive name order.
    val people = remember {
        app.hub.chats.value
            .filter { !it.request }
            .flatMap { it.members }
            .filter { it.id != me && !inCall.contains(it.id) }
            .distinctBy { it.id }
            .sortedBy { it.name.lowercase() }
    }
    // Holds the ids ticked so far. It starts empty on every opening, because the dialog leaves
    // composition when closed.
    var sel by remember { mutableStateOf<Set<String>>(emptySet()) }

    AlertDialog(
        onDismissRequest = onClose,
        title = {
            androidx.compose.material3.Text("Add someone to call")
        },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                for (member in people) {
                    Row(Modifier.fillMaxWidth().clickable {
                        // Tapping a row toggles its id: it is added when absent and removed when
                        // present. The check box text below follows this set.
                        sel = if (sel.contains(member.id))
                            sel - member.id
                        else
                            sel + member.id
                    }.padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                        com.mireto.app.ui.Avatar(member.name, member.avatar, 36.dp)
                        Spacer(Modifier.width(10.dp))
                        androidx.compose.material3.Text(member.name, Modifier.weight(1f))
                        androidx.compose.material3.Text(
                            if (member.id in sel) "☑" else "☐",
                            fontSize = 20.sp,
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // onClose runs only after Call.add returns. The dialog stays open while the
                    // add is in progress, and its scope is the dialog's composition scope.
                    Call.add(ctx, sel.toList())
                    onClose()
                }
            }, enabled = sel.isNotEmpty()) { androidx.compose.material3.Text("Add") }
        },
        dismissButton = {
            TextButton(onClick = onClose) { androidx.compose.material3.Text("Cancel") }
        },
    )
}

/**
 * A circular 48dp icon button with an optional one-line label below it. When active is true the
 * icon is tinted black, which is meant for the light backgrounds the callers pass in that state.
 */
@Composable
private fun RoundBtn(
    icon: ImageVector,
    bgColor: Color,
    label: String,
    active: Boolean = false,
    onClick: () -> Unit
) {
    // The fixed 66dp column width gives every button the same slot, so rows line up regardless of
    // label length.
    Column(
        modifier = Modifier.width(66.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.size(48.dp)
                .clip(CircleShape)
                .background(bgColor)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(23.dp),
                tint = if (active) Color.Black else Color.White
            )
        }
        // An empty label draws no text, and leaves no top padding for it.
        if (label.length > 0) {
            Text(
                text = label,
                modifier = Modifier.padding(top = 4.dp),
                color = Color.White,
                fontSize = 11.sp,
                maxLines = 1
            )
        }
    }
}

/**
 * Formats elapsed milliseconds as m:ss with two-digit minutes, or h:mm:ss once an hour is reached.
 * For example, 65,000 ms gives "01:05" and 3,725,000 ms gives s = 3725, h = 1, m = 2, sec = 5, so
 * "1:02:05". A negative input is clamped to "00:00".
 */
private fun dur(ms: Long): String {
    val s = (ms / 1000L).coerceAtLeast(0L)
    val h = s / 3600L
    // Minutes wrap at 60 because whole hours are shown separately. Hours themselves are not
    // wrapped, so 90,000 s shows as "25:00:00".
    val m = s / 60L % 60L
    val sec = s % 60L
    if (h > 0L) return "%d:%02d:%02d".format(h, m, sec)
    return "%02d:%02d".format(m, sec)
}

/** Top line: ringing, calling, connecting, the running time once live, or ended. */
@Composable
private fun StatusPill(status: Call.Status) {
    // The pill keeps its own one-second clock instead of reusing CallScreen's tick, so it
    // recomposes on its own as the time advances.
    val since by Call.since.collectAsState()
    val rang by Call.rang.collectAsState()
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // now stops updating once since is 0 or less and keeps its last value. The loop starts again
    // when since changes.
    LaunchedEffect(since) { while (since > 0L) { now = System.currentTimeMillis(); delay(1000) } }
    val text = when (status) {
        Call.Status.RINGING_IN -> T(if (Call.video) "call_video" else "call_voice")
        // rang switches the outgoing text from calling to ringing.
        Call.Status.OUTGOING -> T(if (rang) "call_ringing" else "call_calling")
        Call.Status.CONNECTING -> T("call_connecting")
        // The running time is shown only once since is set. Before that, a live call shows a fixed
        // label.
        Call.Status.LIVE -> if (since > 0L) dur(now - since) else T("call_running")
        Call.Status.ENDED -> T("call_ended")
        // IDLE gives an empty string, but the padded background is still drawn.
        Call.Status.IDLE -> ""
    }
    Text(text, Modifier.statusBarsPadding().padding(top = 22.dp).clip(RoundedCornerShape(50))
        .background(Color(0x40000000)).padding(horizontal = 14.dp, vertical = 6.dp), color = Color.White, fontSize = 14.sp)
}

/** Faint line drawings tiled behind the avatar. */
@Composable
private fun CallDoodle(modifier: Modifier) {
    // Each motif is a list of strokes, and each stroke is a flat array of x, y pairs measured in
    // cell units.
    val motifs = DoodleArt.motifs
    Canvas(modifier) {
        // With no motifs nothing is drawn, which also avoids the modulo by zero below.
        if (motifs.isEmpty()) return@Canvas
        val cell = 96.dp.toPx(); var i = 0
        // Each range runs from 0 through size / cell inclusive, so a partly visible last row and
        // column are filled too. Motifs are used in turn, wrapping around with i modulo the count.
        for (y in 0..(size.height / cell).toInt()) for (x in 0..(size.width / cell).toInt()) {
            for (stroke in motifs[i++ % motifs.size]) {
                val path = Path()
                for (j in 0 until stroke.size / 2) {
                    // Worked example: stroke [0.1, 0.2, 0.5, 0.2] in cell (2, 1) with cell = 288
                    // px starts at (604.8, 345.6) and draws to (720, 345.6). In a stroke of odd
                    // length the last value is ignored.
                    val px = (x + stroke[2 * j]) * cell; val py = (y + stroke[2 * j + 1]) * cell
                    if (j == 0) path.moveTo(px, py) else path.lineTo(px, py)
                }
                // Every stroke is drawn as a white line at 6% alpha with a 1.5dp width, which
                // keeps the pattern faint behind the avatar.
                drawPath(path, Color.White.copy(alpha = 0.06f), style = Stroke(1.5.dp.toPx()))
            }
        }
    }
}
