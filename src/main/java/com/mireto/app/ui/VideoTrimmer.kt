/*
 * Runs a full-screen trim dialog for one video and reports the chosen range in milliseconds. The
 * selection lives in VideoTrimmer as fractions a and b of the duration. TrimFilmstrip only reads
 * them and reports drags back through callbacks, which update the fractions and seek the shared
 * ExoPlayer. A polling loop reads the player position every 80 ms, moves the playhead and seeks
 * back to a whenever playback passes b, so the preview repeats the selection. loadFrames runs on
 * the IO dispatcher, reports the duration first and then adds thumbnails one at a time, so the
 * strip fills in as frames decode.
 */
package com.mireto.app.ui

import android.graphics.Bitmap
import android.content.Context
import android.media.MediaMetadataRetriever
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Full-screen trim editor: a large preview playing the video on top,
 * a filmstrip with start/end trim handles below it, a badge with the
 * selected length, a play toggle and a send button. The preview loops
 * inside the selected range.
 */
@Composable
fun VideoTrimmer(
    uri: Uri,
    onCancel: () -> Unit,
    onSend: (startMs: Long, endMs: Long) -> Unit
) {
    val context = LocalContext.current
    // Stays 0 until loadFrames reports a duration, and also when the metadata is missing or
    // loading fails; every millisecond value and the send button depend on it being above 0.
    var durMs by remember { mutableStateOf(0L) }
    var frames by remember { mutableStateOf<List<Bitmap>>(emptyList()) }
    // Written both by the polling loop and directly by onSeek, so a drag moves the playhead before
    // the next poll.
    var pos by remember { mutableFloatStateOf(0f) }      // 0..1 playback
    var a by remember { mutableFloatStateOf(0f) }        // trim start 0..1
    var b by remember { mutableFloatStateOf(1f) }        // trim end 0..1
    // Tracks the user's choice rather than the player state: after a wrap, the loop restarts
    // playback only when this is true, and both toggles flip it before calling play or pause.
    var playing by remember { mutableStateOf(true) }
    // Holds 1 until the filmstrip reports its measured width through onStripWidth.
    var stripW by remember { mutableIntStateOf(1) }

    // Load the duration and the filmstrip frames in the background.
    LaunchedEffect(uri) {
        // Both setters run on the IO thread. The duration arrives before any frames, so durMs
        // changes first, and that restarts the polling effect keyed on it.
        withContext(Dispatchers.IO) { loadFrames(context, uri, { durMs = it }, { frames = it }) }
    }

    // Built once while this dialog stays in composition and starts playing as soon as it is
    // prepared; the same instance is attached to the PlayerView and driven by the loop, the
    // toggles and the seeks.
    val player = remember {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(uri))
            // Repeat stays off because the loop below does its own wrap to the trim start; a
            // player repeat would jump to 0 instead of to a.
            repeatMode = Player.REPEAT_MODE_OFF
            prepare()
            play()
        }
    }
    // Releases the player when the dialog leaves composition; this is the only place release is
    // called.
    DisposableEffect(Unit) { onDispose { player.release() } }

    // Drive the playhead and loop within the selected range.
    LaunchedEffect(durMs) {
        // Runs until the effect is cancelled. Because it is keyed on durMs, it restarts once the
        // real duration arrives, and until then it only idles.
        while (true) {
            delay(80)
            if (durMs > 0) {
                val p = player.currentPosition
                pos = (p.toFloat() / durMs).coerceIn(0f, 1f)
                // a and b are state-backed, so each pass reads the current handle positions
                // without the effect restarting. Example: b = 0.5 and durMs = 20000 give endMs =
                // 10000, so once the position reaches 10 s the player seeks to a times 20000.
                val endMs = (b * durMs).toLong()
                // The STATE_ENDED check also wraps when the player reports the end of the media
                // before a poll sees p reach endMs.
                if (p >= endMs || player.playbackState == Player.STATE_ENDED) {
                    player.seekTo((a * durMs).toLong())
                    if (playing) player.play()
                }
            }
        }
    }

    // Minimum trim length as a fraction: 1 second, or 5% while the duration is unknown.
    val minLen = if (durMs > 0) (1000f / durMs).coerceAtMost(1f) else 0.05f
    // Truncated to whole milliseconds: a = 0.25 of a 20000 ms video gives 5000. Both values are 0
    // while the duration is unknown.
    val startMs = (a * durMs).toLong()
    val endMs = (b * durMs).toLong()

    // usePlatformDefaultWidth = false lets the dialog span the full screen width; dismissing it,
    // like the close button, calls onCancel.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {

            // ── Preview (top): plays the selected range ─────────────────
            AndroidView(
                factory = { c ->
                    PlayerView(c).apply {
                        // Hides the built-in controls, so play state changes only through the
                        // playing toggles in this file.
                        useController = false
                        this.player = player
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = 150.dp)
                    .clickable {
                        // Tapping the preview does the same as the play button below; both update
                        // playing and the player together, so the loop's restart check stays in
                        // step.
                        playing = !playing
                        if (playing) player.play() else player.pause()
                    }
            )
            // Centered play glyph while paused.
            if (!playing) {
                // Uses the same 150 dp bottom padding as the preview, so the glyph centers over
                // the video and not over the whole screen.
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(bottom = 150.dp)
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(Color(0x66000000))
                        .padding(10.dp),
                    tint = Color.White
                )
            }

            // ── Top bar: back + selected length badge ───────────────────
            Row(
                Modifier.statusBarsPadding()
                    .padding(8.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onCancel) {
                    Icon(Icons.Filled.Close, contentDescription = T("back"), modifier = Modifier.size(26.dp), tint = Color.White)
                }
                Spacer(Modifier.weight(1f))
                // The badge appears only once the duration is known and shows the selected length
                // truncated to whole seconds.
                if (durMs > 0) {
                    Text(
                        text = formatTime(endMs - startMs),
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0x66000000))
                            .padding(horizontal = 12.dp, vertical = 5.dp),
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // ── Bottom: filmstrip + play toggle + send ──────────────────
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Filmstrip editor, forced LTR so pos/handles map correctly.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // stripW starts at 1, so the first pass places overlays on a 1 px range. After
                    // onSizeChanged reports the real width, the strip recomposes with correct
                    // offsets and its drag detectors restart.
                    TrimFilmstrip(
                        widthPx = stripW,
                        frames = frames,
                        pos = pos,
                        a = a, b = b, minLen = minLen, durMs = durMs,
                        onStripWidth = {
                            stripW = it
                        },
                        onDragStartHandle = { a = it },
                        onDragEndHandle = { b = it },
                        onSeek = { f ->
                            val seekMs = (f * durMs).toLong()
                            player.seekTo(seekMs)
                            pos = f
                        }
                    )
                }

                Row(
                    Modifier.fillMaxWidth().padding(top = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = {
                        playing = !playing
                        if (playing) player.play() else player.pause()
                    }) {
                        PlayPauseIcon(playing)
                    }
                    Spacer(Modifier.weight(1f))
                    // Send button.
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                            .background(Mz.gold)
                            .clickable(enabled = durMs > 0) {
                                // Pauses the preview first. onSend receives milliseconds computed
                                // from the fractions as they stood when this composition ran.
                                player.pause()
                                // Untouched full range → (0, 0), meaning no
                                // trim. Any cut/trim → send the range.
                                val untouched = a <= 0.001f && b >= 0.999f
                                // The 0.001 tolerance treats handles near the edges as untouched:
                                // on a 60 s video, a start below 60 ms still sends (0, 0).
                                if (untouched) onSend(0L, 0L)
                                else onSend(startMs, endMs)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Send,
                            contentDescription = T("send"),
                            modifier = Modifier.size(26.dp), tint = Mz.onGold)
                    }
                }
            }
        }
    }
}

/**
 * Formats whole minutes and seconds and drops anything below a second: 75900 ms gives 1:15 and 999
 * ms gives 0:00. Minutes are not folded into hours, so 3723000 ms gives 62:03.
 */
private fun formatTime(ms: Long): String {
    val s = (ms / 1000).toInt()
    return String.format("%d:%02d", s / 60, s % 60)
}

/**
 * Shows the action the toggle will take: a pause glyph while playing and a play glyph while
 * paused.
 */
@Composable
private fun PlayPauseIcon(playing: Boolean) {
    Icon(
        imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
        contentDescription = null,
        modifier = Modifier.size(28.dp),
        tint = Color.White,
    )
}

/**
 * Draws the thumbnail row, dimmed areas, selection border, playhead and two draggable handles, all
 * placed by pixel offsets from the strip's left edge. It keeps no selection state of its own: a
 * and b come from the caller, and each drag step reports a new fraction and a seek position.
 */
@Composable
@Suppress("LongParameterList")
private fun TrimFilmstrip(
    widthPx: Int,
    frames: List<Bitmap>,
    pos: Float,
    a: Float,
    b: Float,
    minLen: Float,
    durMs: Long,
    onStripWidth: (Int) -> Unit,
    onDragStartHandle: (Float) -> Unit,
    onDragEndHandle: (Float) -> Unit,
    onSeek: (Float) -> Unit,
) {
    // The drag handlers outlive recompositions, so they read the handles through these.
    val curA by rememberUpdatedState(a)
    val curB by rememberUpdatedState(b)
    val density = LocalDensity.current
    val handleW = 18.dp
    // The handle width in px sets the inset on both sides: the selectable range starts after the
    // start handle's track and ends before the end handle's track.
    val handlePx = with(density) { handleW.toPx() }

    // onSizeChanged reports the full measured width, handles included, which is the value range
    // subtracts from below.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(60.dp)
                .onSizeChanged { onStripWidth(it.width) },
        contentAlignment = Alignment.TopStart,
    ) {
        // Frame strip
        Row(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = handleW)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF1B2440)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each thumbnail gets equal weight, so the row stretches to fill the inset width
            // however many frames have loaded so far, from none to eight.
            frames.forEach { bmp ->
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = null,
                    modifier =
                        Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    contentScale = ContentScale.Crop,
                )
            }
        }

        val w = widthPx.toFloat()
        // Example: a 1000 px strip with 18 dp handles at density 3 (54 px each) gives range 892,
        // so a = 0.5 puts startPx at 54 + 446 = 500. The floor of 1 keeps the drag math from
        // dividing by zero before the width is measured.
        val range = (w - 2 * handlePx).coerceAtLeast(1f)
        val startPx = handlePx + a * range
        val endPx = handlePx + b * range

        // Dimmed regions outside selection
        Box(
            Modifier
                .offset { IntOffset(handlePx.toInt(), 0) }
                .width(with(density) { (startPx - handlePx).coerceAtLeast(0f).toDp() })
                .fillMaxHeight()
                .background(Color(0xAA000000)),
        )
        // The right dim box spans from endPx to the inner edge of the end handle's track, at w
        // minus handlePx.
        Box(
            Modifier
                .offset { IntOffset(endPx.toInt(), 0) }
                .width(with(density) { (w - handlePx - endPx).coerceAtLeast(0f).toDp() })
                .fillMaxHeight()
                .background(Color(0xAA000000)),
        )

        // Selection outline
        Box(
            Modifier
                .offset { IntOffset(startPx.toInt(), 0) }
                .width(with(density) { (endPx - startPx).coerceAtLeast(1f).toDp() })
                .fillMaxHeight()
                .border(3.dp, Mz.gold, RoundedCornerShape(4.dp)),
        )

        // Position indicator
        Box(
            Modifier
                .offset { IntOffset((handlePx + pos * range).toInt(), 0) }
                .width(2.dp)
                .fillMaxHeight()
                .background(Color.White),
        )

        // Start handle
        Box(
            Modifier
                .offset { IntOffset((startPx - handlePx).toInt(), 0) }
                .width(handleW)
                .fillMaxHeight()
                .clip(RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp))
                .background(Mz.gold)
                .pointerInput(widthPx, durMs) {
                    // The detector restarts when widthPx or durMs change, which refreshes the
                    // range and minLen values it captured. Example: with range 892, a drag of 89.2
                    // px moves the start by 0.1. A 20 s video has minLen 0.05, while a video under
                    // 1 s has minLen 1, so both bounds collapse and the handle stays at 0.
                    // Releasing the handle seeks to the start.
                    detectHorizontalDragGestures(
                        onDragEnd = { onSeek(curA) },
                    ) { change, dx ->
                        change.consume()
                        // Converts pixels to a fraction of range. The clamp keeps start at least minLen before
                        // end. The 0 floor keeps the range valid when end is below minLen.
                        val na = (curA + dx / range)
                                .coerceIn(0f, (curB - minLen).coerceAtLeast(0f))
                        // The handle is drawn one handle width left of startPx, so its right edge
                        // meets the new start on the next recomposition, when curA also updates.
                        // Seeking to na shows the frame at the new start while dragging.
                        onDragStartHandle(na)
                        onSeek(na)
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .width(3.dp)
                    .height(20.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Mz.onGold),
            )
        }

        // End handle
        Box(
            Modifier
                .offset { IntOffset(endPx.toInt(), 0) }
                .width(handleW)
                .fillMaxHeight()
                .clip(RoundedCornerShape(topEnd = 8.dp, bottomEnd = 8.dp))
                .background(Mz.gold)
                .pointerInput(widthPx, durMs) {
                    // Drawn with its left edge on endPx, this handle mirrors the start handle, but
                    // on release it seeks to the selection start, not the end, so playback resumes
                    // from a.
                    detectHorizontalDragGestures(
                        onDragEnd = { onSeek(curA) },
                    ) { change, dx ->
                        change.consume()
                        // Example: curA = 0.3 and minLen 0.05 give a lower bound of 0.35. When
                        // curA + minLen exceeds 1, the bound caps at 1 and b cannot move.
                        val nb = (curB + dx / range)
                                .coerceIn((curA + minLen).coerceAtMost(1f), 1f)
                        // Example: nb = 0.5 of a 20000 ms video seeks to (10000 - 300) / 20000 =
                        // 0.485. With durMs 0, the divisor becomes 1 and the negative result
                        // floors at 0.
                        onDragEndHandle(nb)
                        // Previews 300 ms before the end.
                        onSeek(((nb * durMs - 300) / durMs.coerceAtLeast(1)).coerceAtLeast(0f))
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .width(3.dp)
                    .height(20.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Mz.onGold),
            )
        }
    }

    // Time labels below strip
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = handleW, end = handleW, top = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // These labels show the absolute start and end times of the selection, truncated to
        // seconds; both read 0:00 until the duration loads.
        Text(
            text = formatTime((a * durMs).toLong()),
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 12.sp,
        )
        Text(
            text = formatTime((b * durMs).toLong()),
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 12.sp,
        )
    }
}

/** [MediaMetadataRetriever] ile süreyi ve 8 küçük kareyi yükler. */
private fun loadFrames(
    context: Context,
    uri: Uri,
    onDur: (Long) -> Unit,
    onFrames: (List<Bitmap>) -> Unit,
) {
    // One retriever serves both the duration query and every frame grab, and it is released in
    // finally whether loading succeeds or not.
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(context, uri)
        // A missing or non-numeric duration becomes 0 and is still reported, which leaves the
        // trimmer with its send button disabled.
        val dur = retriever.extractMetadata(
            MediaMetadataRetriever.METADATA_KEY_DURATION,
        )?.toLongOrNull() ?: 0L
        onDur(dur)
        val thumbs = mutableListOf<Bitmap>()
        val n = 8
        for (i in 0 until n) {
            // Samples n evenly spaced points and converts milliseconds to the microseconds the
            // retriever expects, adding 1 µs past each mark. Example: dur 8000 and i = 3 give 8000
            // * 3 * 1000 / 8 + 1 = 3000001 µs. With dur 0, every sample falls at 1 µs.
            val t = dur * i * 1000 / n + 1              // µs
            // A failed or null frame skips only that slot, so the strip can end up with fewer than
            // eight images.
            val bmp = runCatching {
                retriever.getFrameAtTime(
                    t,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                )
            }.getOrNull() ?: continue
            val h = 120
            // Scales to 120 px high while keeping the aspect ratio: 1920 x 1080 gives 1920 * 120 /
            // 1080 = 213 px wide in integer math.
            val w = (bmp.width * h / bmp.height.coerceAtLeast(1)).coerceAtLeast(1)
            thumbs += Bitmap.createScaledBitmap(bmp, w, h, true)
            // Publishes a fresh copy after every frame, so the state sees a new list and the
            // filmstrip fills in progressively; an exception later keeps the frames already sent.
            onFrames(thumbs.toList())
        }
    } catch (_: Exception) {
        // yükleme hatası yok sayılır; o ana kadar yüklenen kareler kalır
    } finally {
        // The release call is wrapped so that a failure while releasing does not escape the IO
        // block.
        runCatching { retriever.release() }
    }
}
