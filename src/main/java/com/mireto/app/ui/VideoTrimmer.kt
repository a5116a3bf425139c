package com.mireto.app.ui

import android.graphics.Bitmap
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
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
    var durMs by remember { mutableStateOf(0L) }
    var frames by remember { mutableStateOf<List<Bitmap>>(emptyList()) }
    var pos by remember { mutableFloatStateOf(0f) }      // 0..1 playback
    var a by remember { mutableFloatStateOf(0f) }        // trim start 0..1
    var b by remember { mutableFloatStateOf(1f) }        // trim end 0..1
    var playing by remember { mutableStateOf(true) }
    // Holds 1 until the filmstrip reports its measured width through onOnStrip.
    var stripW by remember { mutableIntStateOf(1) }

    // Load the duration and the filmstrip frames in the background.
    LaunchedEffect(uri) {
        withContext(Dispatchers.IO) { loadFrames(context, uri, { durMs = it }, { frames = it }) }
    }

    // Built once and kept across recompositions. It starts playing right away, matching playing =
    // true.
    val player = remember {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(uri))
            repeatMode = Player.REPEAT_MODE_OFF
            prepare()
            play()
        }
    }
    // Releases the player when the trimmer leaves composition, which also stops the polling loop's
    // target.
    DisposableEffect(Unit) { onDispose { player.release() } }

    // Drive the playhead and loop within the selected range.
    LaunchedEffect(durMs) {
        // Keyed on durMs, so the loop restarts once the duration arrives and idles while it is 0.
        // It reads a, b and playing fresh on every tick, so handle drags take effect without a
        // restart.
        while (true) {
            // Polling every 80 ms gives about 12.5 playhead updates per second, and a loop can
            // overshoot the end handle by up to one interval.
            delay(80)
            if (durMs > 0) {
                val p = player.currentPosition
                // Clamped so the playhead stays on the strip even if the player reports a position
                // past durMs.
                pos = (p.toFloat() / durMs).coerceIn(0f, 1f)
                // For example, b = 0.5 with durMs = 20000 gives an end of 10000 ms.
                val endMs = (b * durMs).toLong()
                // With REPEAT_MODE_OFF the player stops in STATE_ENDED when the range ends at the
                // real end, so that state also triggers the jump back to the start handle.
                if (p >= endMs || player.playbackState == Player.STATE_ENDED) {
                    player.seekTo((a * durMs).toLong())
                    // Resumes only if the user has not paused, so a paused preview stays paused
                    // after looping back.
                    if (playing) player.play()
                }
            }
        }
    }

    // Minimum trim length as a fraction: 1 second, or 5% while the duration is unknown.
    val minLen = if (durMs > 0) (1000f / durMs).coerceAtMost(1f) else 0.05f
    // Both values are 0 until the duration is known. For example, a = 0.25 with durMs = 8000 gives
    // 2000 ms.
    val startMs = (a * durMs).toLong()
    val endMs = (b * durMs).toLong()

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
                        useController = false
                        this.player = player
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = 150.dp)
                    .clickable {
                        // Flips the flag and the player together, because the loop above reads
                        // playing to decide whether to resume after looping.
                        playing = !playing
                        if (playing) player.play() else player.pause()
                    }
            )
            // Centered play glyph while paused.
            if (!playing) {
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
                    Icon(Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = T("back"), tint = Color.White)
                }
                Spacer(Modifier.weight(1f))
                // Hidden while the duration is unknown, since the length would read 0:00.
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
                    TrimFilmstrip(
                        widthPx = stripW,
                        frames = frames,
                        pos = pos,
                        a = a, b = b, minLen = minLen, durMs = durMs,
                        onOnStrip = {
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
                        Icon(
                            imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = null, tint = Color.White
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    // Send button.
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                            .background(Mz.gold)
                            .clickable(enabled = durMs > 0) {
                                // Stops playback before handing the range off.
                                player.pause()
                                // Untouched full range → (0, 0), meaning no
                                // trim. Any cut/trim → send the range.
                                val untouched = a <= 0.001f && b >= 0.999f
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

private fun formatTime(ms: Long): String {
    // Truncates to whole seconds, and minutes are not wrapped. 75300 ms gives "1:15" and 3725000
    // ms gives "62:05".
    val s = (ms / 1000).toInt()
    return String.format("%d:%02d", s / 60, s % 60)
}
