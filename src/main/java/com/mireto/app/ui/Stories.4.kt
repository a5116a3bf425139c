package com.mireto.app.ui

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.mireto.app.MzApp
import com.mireto.app.data.Media
import com.mireto.app.data.abs
import com.mireto.app.data.long_
import com.mireto.app.data.str
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun StoryViewer(
    group: StoryGroup,
    onAdd: () -> Unit,
    onClose: () -> Unit
) {
    val app = MzApp.app
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var storyIndex by remember { mutableIntStateOf(0) }
    var full by remember { mutableStateOf<JSONObject?>(null) }
    var progress by remember { mutableFloatStateOf(0f) }
    val current = group.items.getOrNull(storyIndex)
    var player by remember { mutableStateOf<ExoPlayer?>(null) }
    // Releases the last player when the viewer leaves composition, because the effect above only
    // releases on an index change.
    DisposableEffect(Unit) { onDispose { player?.release(); player = null } }
    // Keyed on storyIndex, so any tap that changes the index cancels the running loop and restarts
    // it for the new story. The advance at the end therefore never fires twice.
    LaunchedEffect(storyIndex) {
        full = null; progress = 0f
        // Any player from the previous story is released before the next one loads, so only one
        // ExoPlayer exists at a time.
        player?.release(); player = null
        val brief = current ?: return@LaunchedEffect
        // die volle Variante (mit Bild/Video/Bg) holen
        val item = (try { app.api.get("/api/stories/" + brief.str("id")).optJSONObject("story") } catch (_: Throwable) { null })
            ?: brief
        // Falls back to the brief entry if the fetch throws or has no "story", so the story still
        // shows with whatever fields it carries.
        full = item
        val isVideo = item.str("kind") == "video" && item.str("video").isNotEmpty()
        // Video runs until it ends or fails; anything else runs a fixed 50 steps of 100 ms (5 s),
        // with the last step reaching exactly 1.0.
        if (isVideo) {
            // echtes Video: Fortschritt = Abspielzeit / Videolaenge
            val exo = ExoPlayer.Builder(context).build()
            exo.setMediaItem(MediaItem.fromUri(abs(item.str("video"))))
            exo.prepare(); exo.play()
            player = exo
            // The stated length "dur" is in seconds, defaults to 30 and is floored at 1 s; for
            // example, 12.5 gives 12500 ms. Progress follows this value, not the player's own
            // duration.
            val durMs = (item.optDouble("dur", 30.0).coerceAtLeast(1.0) * 1000).toLong()
            var idleTicks = 0
            while (true) {
                delay(100)
                if (exo.playbackState == Player.STATE_ENDED || exo.playerError != null) break
                val pos = exo.currentPosition
                // A zero position adds an idle tick that is never reset, so about 150 ticks of 100
                // ms (roughly 15 s) without any position moves on instead of hanging. Once
                // playing, progress is position over the stated length, clamped to 0..1.
                if (pos > 0) progress = (pos.toFloat() / durMs).coerceIn(0f, 1f) else idleTicks++
                if (idleTicks > 150) break // nie gestartet — dann weiter
            }
        } else {
            // Bild/Text: feste 5 s
            for (step in 0 until 50) { delay(100); progress = (step + 1f) / 50f }
        }
        // After the last story, the viewer closes instead of advancing.
        if (storyIndex < group.items.size - 1) storyIndex++ else onClose()
    }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Shows the brief entry while the full one loads. An empty object covers an index past the
        // list, for example when items is empty.
        val item = full ?: current ?: JSONObject()
        // A missing or unparsable "bg" falls back to the same fixed default colour.
        val bg = runCatching { Color(android.graphics.Color.parseColor(item.str("bg").ifEmpty { "#5b3fd1" })) }
            .getOrDefault(Color(0xFF5B3FD1))
        Box(Modifier.fillMaxSize().background(if (item.str("kind") != "text") Color.Black else bg)) {
            if (item.str("img").isNotEmpty()) {
                Media.thumbBitmap(item.str("img"))?.let {
                    Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
            }
            player?.let { exo ->
                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            useController = false; setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                            this.player = exo
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { if (it.player != exo) it.player = exo }
                )
            }
            // Without an image, text is large and centred. With an image, it becomes a smaller
            // bottom caption on a dark backdrop.
            if (item.str("text").isNotEmpty()) {
                Text(
                    item.str("text"),
                    modifier = Modifier
                        .align(if (item.str("img").isEmpty()) Alignment.Center else Alignment.BottomCenter)
                        .padding(28.dp)
                        .let { if (item.str("img").isNotEmpty()) it.background(Color(0x99000000), RoundedCornerShape(12.dp)).padding(10.dp) else it },
                    color = Color.White, fontSize = if (item.str("img").isEmpty()) 28.sp else 18.sp,
                    fontFamily = Mz.display, textAlign = TextAlign.Center
                )
            }
            // Touch-Zonen
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                // The left third steps back, stopping at the first story. The right two thirds
                // step forward, closing after the last.
                Box(Modifier.weight(1f).fillMaxSize().clickable {
                    if (storyIndex > 0) storyIndex--
                })
                Box(Modifier.weight(2f).fillMaxSize().clickable {
                    if (storyIndex < group.items.size - 1) storyIndex++ else onClose()
                })
            }
            // Kopf
            Column(Modifier.statusBarsPadding().padding(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    repeat(group.items.size) { i ->
                        Box(Modifier.weight(1f).height(3.dp).clip(RoundedCornerShape(2.dp)).background(Color(0x55FFFFFF))) {
                            // Segments before the current story are full, the current one follows
                            // progress, and later ones are empty.
                            Box(Modifier.fillMaxWidth(when {
                                i < storyIndex -> 1f; i == storyIndex -> progress; else -> 0f
                            }).height(3.dp).background(Color.White))
                        }
                    }
                }
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(group.name, group.avatar, 34.dp)
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(group.name, color = Color.White, fontWeight = FontWeight.Bold)
                        Text(timeLabel(item.long_("at")), color = Color(0xCCFFFFFF), fontSize = 12.sp)
                    }
                    IconButton(onClick = onClose) { Icon(Icons.Filled.Close, null, tint = Color.White) }
                }
            }
            // Eigene Story: Werkzeugleiste
            if (group.me || (group.official && group.admin)) {
                // Only shown for the user's own stories or for official groups when the user is
                // admin.
                Row(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding()
                        .padding(horizontal = 14.dp, vertical = 18.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    StoryAction(Icons.Outlined.Visibility, T("st_views").replace("{n}", item.optInt("views", 0).toString()),
                        Modifier.weight(1f)) {}
                    StoryAction(Icons.Filled.Add, T("st_new"), Modifier.weight(1f), onClick = onAdd)
                    StoryAction(Icons.Outlined.Delete, T("delete"), Modifier.weight(1f), true) {
                        // Only a successful delete shows the toast and closes the viewer.
                        scope.launch {
                            runCatching { app.api.delete("/api/stories/" + item.str("id")) }
                                .onSuccess {
                                    Toast.makeText(context, T("deleted"), Toast.LENGTH_SHORT).show()
                                    onClose()
                                }
                        }
                    }
                }
            }
        }
    }
}
