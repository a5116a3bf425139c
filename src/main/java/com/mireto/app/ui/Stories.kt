/*
 * Shows the stories strip, a full-screen viewer that plays one owner's stories in order, and a
 * full-screen editor that posts text, photo or video stories. StoriesRow loads the groups from
 * /api/stories and reloads them whenever its version counter changes. The counter changes when the
 * viewer or writer closes, and when a "story" frame arrives on the hub. The viewer fetches each
 * item in full, then runs a timer or an ExoPlayer that advances to the next item or closes. The
 * writer keeps its draft in MutableState objects and hands those same objects to the suspend
 * helpers, which fill them in or reset them from coroutines.
 */
package com.mireto.app.ui

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Verified as VerifiedOutlined
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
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
import com.mireto.app.data.ApiError
import com.mireto.app.data.Media
import com.mireto.app.data.abs
import com.mireto.app.data.bool
import com.mireto.app.data.json
import com.mireto.app.data.long
import com.mireto.app.data.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Collects hub frames for StoriesRow and bumps the shared version state that keys its reload
 * effect. Any other frame type is ignored.
 */
internal class StoryCounter(private val ver: androidx.compose.runtime.MutableIntState) :
    kotlinx.coroutines.flow.FlowCollector<JSONObject> {

    override suspend fun emit(value: JSONObject) {
        // Each matching frame adds one, so two story frames in a row give two reloads.
        if (value.str("t") == "story") {
            ver.intValue++
        }
    }
}

/**
 * Returned from the viewer's DisposableEffect(Unit), so it runs once when the viewer leaves
 * composition and stops any player still running.
 */
internal class StoryPlayerDisposer(private val playerState: MutableState<ExoPlayer?>) :
    androidx.compose.runtime.DisposableEffectResult {

    override fun dispose() {
        // Clearing the state after release keeps later code from reusing a released player.
        playerState.value?.release()
        playerState.value = null
    }
}

// Borra una historia y cierra el visor.
internal suspend fun deleteStory(app: MzApp, s: JSONObject, ctx: Context, onClose: () -> Unit) {
    // Only ApiError is turned into a toast here. onClose runs only after the delete call has
    // returned.
    try {
        app.api.delete("/api/stories/" + s.str("id"))
        toast(ctx, "\u2713 " + T("delete"))
        onClose()
    } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) }
}

// Miniatura del video corrido al punto de apertura; null si no se puede leer.
internal suspend fun videoThumb(ctx: Context, uri: Uri, from: Long): String? =
    withContext(Dispatchers.IO) {
        // Any failure, such as an unreadable uri or no frame at that time, becomes null instead of
        // an exception.
        runCatching {
            // A new retriever is made for each call, and the finally block releases it on both
            // paths.
            val mmr = android.media.MediaMetadataRetriever()
            try {
                mmr.setDataSource(ctx, uri)
                // from está en milisegundos; getFrameAtTime pide microsegundos.
                mmr.getFrameAtTime(from * 1000)?.let { Media.thumbOf(it) }
            } finally { mmr.release() }
        }.getOrNull()
    }

// Mira el largo del video y arma la miniatura.
internal suspend fun loadVideo(
    uri: Uri, from: Long, to: Long, ctx: Context,
    video: MutableState<Uri?>, vFrom: MutableState<Long>, vTo: MutableState<Long>,
    vdur: androidx.compose.runtime.MutableIntState,
    img: MutableState<String?>
) {
    // vdur gets the trimmed length rounded up to whole seconds when to > from. For example, from
    // 1000 and to 32500 give (31500 + 999) / 1000 = 32. With no trim range it falls back to the
    // full length from videoSeconds.
    val secs = withContext(Dispatchers.IO) { Media.videoSeconds(ctx, uri) }
    video.value = uri
    vFrom.value = from
    vTo.value = to
    vdur.intValue = if (to > from) ((to - from + 999) / 1000).toInt() else secs
    // The thumbnail is taken at the trim start and stored in img, so the writer shows that frame
    // behind the play mark. A null result clears img.
    img.value = videoThumb(ctx, uri, from)
}

// Publica, con el aviso "parte X de Y" cuando se sube en varias partes.
internal suspend fun publishStory(
    ctx: Context, app: MzApp, v: Uri, onDone: () -> Unit,
    text: MutableState<String>, vFrom: MutableState<Long>, vTo: MutableState<Long>,
    official: MutableState<Boolean>,
    step: MutableState<String>, busy: MutableState<Boolean>
) {
    try {
        // The callback writes "part/total" into step, which the writer shows beside the spinner. A
        // single part leaves it empty.
        Media.postStoryVideo(
            ctx, app.api, v,
            text.value.trim(),
            vFrom.value, vTo.value,
            official.value
        ) { part, total -> step.value = if (total > 1) "$part/$total" else "" }
        // The toast and onDone run only if the whole upload returned without throwing.
        toast(ctx, "\u2713 " + T("st_published"))
        onDone()
    } catch (e: ApiError) { toast(ctx, I18n.err(e.code)) }
    catch (e: Exception) { toast(ctx, I18n.err("generic")) }
    finally { busy.value = false; step.value = "" }
}

private suspend fun pickStory(
    ctx: Context,
    uri: Uri,
    video: MutableState<Uri?>,
    img: MutableState<String?>,
) {
    // A photo replaces any picked video, so the send button takes the photo path.
    video.value = null
    img.value = withContext(Dispatchers.IO) {
        // A failed decode returns null from the block, which also clears img.
        val bitmap = Media.decode(ctx, uri, 1280) ?: return@withContext null
        // Snižuje kvalitu JPEG, dokud data URL nepřestane být příliš velká
        var quality = 80
        // Quality steps run 80, 70, 60, 50, 40. After the 40 attempt, quality becomes 30 and the
        // loop stops even if the URL is still 510000 characters or more.
        var dataUrl: String
        do {
            dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(Media.jpeg(bitmap, quality), Base64.NO_WRAP)
            quality -= 10
        } while (dataUrl.length >= 510000 && quality > 30)
        // The loop's limit (510000) is lower than this accept limit (520000). A last attempt of
        // 515000 characters is still kept, while 525000 gives null.
        if (dataUrl.length < 520000) dataUrl else null
    }
}

private suspend fun postStory(
    app: MzApp,
    onDone: () -> Unit,
    ctx: Context,
    img: MutableState<String?>,
    text: MutableState<String>,
    bg: MutableIntState,
    official: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        // A photo story sends the data URL and ignores the color. A text story sends the hex
        // string chosen by the bg index.
        val body = if (img.value != null) {
            json("kind" to "photo", "img" to img.value, "text" to text.value.trim())
        } else {
            json("kind" to "text", "text" to text.value.trim(), "bg" to STORY_BGS[bg.intValue])
        }
        // The flag is only added when set, so regular posts carry no official key.
        if (official.value) body.put("official", true)
        app.api.post("/api/stories", body)
        // onDone closes the writer only on success. On an ApiError the draft stays open with its
        // contents.
        onDone()
    } catch (e: ApiError) {
        toast(ctx, I18n.err(e.code))
    } finally {
        // busy is reset on every path, so the send button comes back after a failure.
        busy.value = false
    }
}

/**
 * Hex colors indexed by the writer's bg state. The viewer's fallback color is the same string as
 * the first entry.
 */
val STORY_BGS = listOf("#5b3fd1", "#1f9d63", "#d2453b", "#e6942a", "#1c7fbf", "#c2307a", "#0a1226")

/**
 * Horizontal strip with the user's own ring first, then one ring per other group. It owns the
 * viewer and writer dialogs.
 */
@Composable
fun StoriesRow() {
    val app = MzApp.app
    var groups by remember { mutableStateOf<List<StoryGroup>>(emptyList()) }
    // The state object is kept as well as the delegate so StoryCounter can write to it from the
    // hub collector.
    val versionState = remember { mutableIntStateOf(0) }; var version by versionState
    var selected by remember { mutableStateOf<StoryGroup?>(null) }
    var writerOpen by remember { mutableStateOf(false) }
    var viewerOfficial by remember { mutableStateOf(false) } // عند إغلاق العارض يُفتح الكاتب ومعه كون القصة رسمية

    // Keyed on version, so each increment restarts the fetch. Any failure keeps the current groups
    // instead of emptying the strip.
    LaunchedEffect(version) {
        groups = runCatching {
            val r = app.api.get("/api/stories")
            (r.optJSONArray("groups") ?: return@runCatching emptyList()).let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val g = arr.optJSONObject(i) ?: return@mapNotNull null
                    // A group without an owner object still becomes a StoryGroup, built from an
                    // empty object.
                    val owner = g.optJSONObject("owner") ?: JSONObject()
                    val items = g.optJSONArray("items")?.let { ia ->
                        (0 until ia.length()).mapNotNull { j -> ia.optJSONObject(j) }
                    } ?: emptyList()
                    // The avatar path goes through abs before it is stored. The flags are read
                    // from the group object, not the owner.
                    StoryGroup(owner.str("id"), owner.str("name"), abs(owner.str("avatar")),
                        g.bool("me"), g.bool("unseen"), items, g.bool("official"), g.bool("admin"))
                }
            }
        }.getOrDefault(groups)
    }
    // أحداث المركز اللحظية تعيد تحميل الشريط
    // Only "story" frames count; the hub re-emits every frame it gets.
    LaunchedEffect(Unit) { app.hub.events.collect(StoryCounter(versionState)) }

    val me = app.session.user
    // Only the first group marked me is used for the own ring. Any other me groups are also left
    // out of the list below.
    val myGroup = groups.firstOrNull { it.me }
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
        .padding(horizontal = 10.dp, vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // دائرة "قصّتي": فيها قصة -> شاهدها؛ بلا قصة -> افتح صانع القصص
        StoryRing(label = T("st_mine"), name = me?.name ?: "", photo = me?.avatar ?: "",
            isLive = myGroup != null, showPlus = true,
            onClick = { if (myGroup != null) selected = myGroup else writerOpen = true })
        groups.filter { !it.me }.forEach { g ->
            // الرسمية تُعرض باسمها كاملاً، والبقية بالاسم الأول
            val label = if (g.official) g.name else g.name.substringBefore(' ')
            StoryRing(label, g.name, g.avatar, isLive = true, hasUnseen = g.unseen, onClick = { selected = g })
        }
    }

    // Closing the viewer bumps version so the unseen rings reflect what was just watched.
    selected?.let { g ->
        StoryViewer(g,
            onAdd = {
                viewerOfficial = g.official
                selected = null; writerOpen = true
            },
            onClose = { selected = null; version++ })
    }
    // onDone is also the writer's dismiss and close action, so closing without posting still
    // resets viewerOfficial and reloads.
    if (writerOpen) StoryWriter(initialOfficial = viewerOfficial, onDone = { writerOpen = false; viewerOfficial = false; version++ })
}

@Composable
private fun StoryRing(
    label: String, name: String, photo: String?,
    isLive: Boolean, hasUnseen: Boolean = false, showPlus: Boolean = false, onClick: () -> Unit
) {
    // Unseen stories get a two-color gradient ring. Seen ones get a flat ring in the line color.
    val colors = if (hasUnseen) listOf(Mz.gold, Color(0xFFFF8FA8)) else listOf(Mz.line, Mz.line)
    Column(
        modifier = Modifier.width(56.dp).clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box {
            Box(
                modifier = Modifier.size(50.dp).clip(CircleShape)
                    .border(2.5.dp, Brush.linearGradient(colors), CircleShape).padding(3.dp)
            ) {
                // A null photo is passed on as an empty url.
                Avatar(name = name, url = photo ?: "", size = 44.dp)
            }
            // The badge is only drawn on the user's own ring, which opens the writer when there is
            // no story yet.
            if (showPlus) {
                Box(modifier = Modifier.align(Alignment.BottomEnd).size(18.dp)
                    .clip(CircleShape).background(Mz.gold).border(2.dp, Mz.bg, CircleShape),
                    contentAlignment = Alignment.Center) {
                    Text("+", color = Mz.onGold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Text(label, fontSize = 10.5.sp, color = Mz.text, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
    }
}

/**
 * Formats with two decimals by truncating, not rounding. For example, 1.25 gives whole 1 and frac
 * 25, so "1.25". 2.0 gives frac 0, which is padded to "2.00".
 */
internal fun Double.fmt2(): String {
    val whole = kotlin.math.floor(this).toLong()
    val frac = ((this - kotlin.math.floor(this)) * 100).toLong()
    return "$whole.${if (frac < 10) "0" else ""}$frac"
}

@Composable
private fun StoryViewer(
    group: StoryGroup,
    onAdd: () -> Unit,
    onClose: () -> Unit
) {
    val app = MzApp.app
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Index into group.items. Changing it, by timer or by tap, restarts the playback effect below.
    var storyIndex by remember { mutableIntStateOf(0) }
    var full by remember { mutableStateOf<JSONObject?>(null) }
    var progress by remember { mutableFloatStateOf(0f) }
    // The brief item from the group list, shown until the full item arrives.
    val current = group.items.getOrNull(storyIndex)
    val playerState = remember { mutableStateOf<ExoPlayer?>(null) }; var player by playerState
    // Covers the player that is still running when the dialog closes. The effect below only
    // releases players when it switches items.
    DisposableEffect(Unit) { StoryPlayerDisposer(playerState) }
    // Restarting cancels the previous run at its next delay, so a tap mid-story stops the old
    // timer. The old player is released before the next item loads.
    LaunchedEffect(storyIndex) {
        full = null; progress = 0f
        player?.release(); player = null
        val brief = current ?: return@LaunchedEffect
        // die volle Variante (mit Bild/Video/Bg) holen
        val item = (try { app.api.get("/api/stories/" + brief.str("id")).optJSONObject("story") } catch (_: Throwable) { null })
            ?: brief
        // If the fetch fails, the brief item is shown instead.
        full = item
        // A video kind without a url falls through to the fixed five second timer.
        val isVideo = item.str("kind") == "video" && item.str("video").isNotEmpty()
        if (isVideo) {
            // echtes Video: Fortschritt = Abspielzeit / Videolaenge
            val exo = ExoPlayer.Builder(context).build()
            exo.setMediaItem(MediaItem.fromUri(abs(item.str("video"))))
            exo.prepare(); exo.play()
            player = exo
            // dur is in seconds, defaults to 30 and is at least 1. For example, dur 12.5 gives
            // 12500 ms as the denominator for the progress bar.
            val durMs = (item.optDouble("dur", 30.0).coerceAtLeast(1.0) * 1000).toLong()
            // Counts 100 ms ticks with no position and is never reset. After 151 such ticks, about
            // 15 seconds, the loop gives up.
            var idleTicks = 0
            while (true) {
                delay(100)
                if (exo.playbackState == Player.STATE_ENDED || exo.playerError != null) break
                val pos = exo.currentPosition
                // Progress is clamped, so a video longer than its dur field shows a full bar until
                // it ends.
                if (pos > 0) progress = (pos.toFloat() / durMs).coerceIn(0f, 1f) else idleTicks++
                if (idleTicks > 150) break // nie gestartet — dann weiter
            }
        } else {
            // Bild/Text: feste 5 s
            for (step in 0 until 50) { delay(100); progress = (step + 1f) / 50f }
        }
        // Shared end of both paths: move to the next item, or close after the last one.
        if (storyIndex < group.items.size - 1) storyIndex++ else onClose()
    }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Full item, then brief item, then an empty object, so the layout below never sees null.
        val item = full ?: current ?: JSONObject()
        // A missing or unparsable bg falls back to the same color.
        val bg = runCatching { Color(android.graphics.Color.parseColor(item.str("bg").ifEmpty { "#5b3fd1" })) }
            .getOrDefault(Color(0xFF5B3FD1))
        // The parsed color is only used for text stories. Photos and videos sit on black.
        Box(Modifier.fillMaxSize().background(if (item.str("kind") != "text") Color.Black else bg)) {
            if (item.str("img").isNotEmpty()) {
                Media.thumbBitmap(item.str("img"))?.let {
                    Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
            }
            // The view is only added once the effect has built a player for a video item.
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
            // Text without an image is large and centered. With an image it is smaller, at the
            // bottom, on a dark box.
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
                // The left third steps back, and does nothing on the first item.
                Box(Modifier.weight(1f).fillMaxSize().clickable {
                    if (storyIndex > 0) storyIndex--
                })
                // The right two thirds step forward, or close after the last item, like the timer.
                Box(Modifier.weight(2f).fillMaxSize().clickable {
                    if (storyIndex < group.items.size - 1) storyIndex++ else onClose()
                })
            }
            // Kopf
            Column(Modifier.statusBarsPadding().padding(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // One bar per item: earlier items are full, the current one follows progress,
                    // later ones are empty.
                    repeat(group.items.size) { i ->
                        Box(Modifier.weight(1f).height(3.dp).clip(RoundedCornerShape(2.dp)).background(Color(0x55FFFFFF))) {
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
                        // at goes through timeLabel, which returns an empty label when at is 0 or
                        // missing.
                        Text(timeLabel(item.long("at")), color = Color(0xCCFFFFFF), fontSize = 12.sp)
                    }
                    IconButton(onClick = onClose) {
                        Icon(Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.White)
                    }
                }
            }
            // Eigene Story: Werkzeugleiste
            if (group.me || (group.official && group.admin)) {
                // Shown for the owner's own group, or for an official group when the viewer is an
                // admin.
                Row(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding()
                        .padding(horizontal = 14.dp, vertical = 18.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Only shows the views count. The click handler is empty.
                    StoryAction(Icons.Outlined.Visibility, T("st_views").replace("{n}", item.optInt("views", 0).toString()),
                        Modifier.weight(1f)) {}
                    StoryAction(Icons.Filled.Add, T("st_new"), Modifier.weight(1f), onClick = onAdd)
                    // The highlighted flag tints the delete action differently from the others.
                    StoryAction(Icons.Outlined.Delete, T("delete"), Modifier.weight(1f), true) {
                        // Deletes the item on screen, full or brief. Closing afterwards bumps the
                        // strip's version.
                        scope.launch { deleteStory(app, item, context, onClose) }
                    }
                }
            }
        }
    }
}

@Composable
private fun StoryWriter(initialOfficial: Boolean = false, onDone: () -> Unit) {
    // Each draft field keeps both the state object and a delegate, because the suspend helpers
    // take the state objects.
    val textState = remember { mutableStateOf("") }; var text by textState
    val bgState = remember { mutableIntStateOf(0) }; var bg by bgState
    val imgState = remember { mutableStateOf<String?>(null) }; var img by imgState
    // Picked video and its length in seconds.
    val videoState = remember { mutableStateOf<Uri?>(null) }; var video by videoState
    val vdurState = remember { mutableIntStateOf(0) }; val vdur by vdurState
    // Trim points of the picked video, in ms.
    val vFromState = remember { mutableStateOf(0L) }; var vFrom by vFromState
    val vToState = remember { mutableStateOf(0L) }; var vTo by vToState
    // A picked video waiting in the trimmer.
    var trimming by remember { mutableStateOf<Uri?>(null) }

    val stepState = remember { mutableStateOf("") }; val step by stepState
    val officialState = remember { mutableStateOf(initialOfficial) }; var official by officialState
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    val app = MzApp.app
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only non-null picks continue. Cancelling the picker leaves the draft unchanged.
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val type = ctx.contentResolver.getType(uri)
        // Videos open the trimmer first, photos go straight into the story. A null type becomes an
        // empty string, so media whose type the resolver can't report goes through the non-video path.
        if ((type ?: "").startsWith("video/")) trimming = uri
        else scope.launch { pickStory(ctx, uri, videoState, imgState) }
    }
    // Local copy so the value stays non-null inside the trimmer lambdas even after trimming is
    // cleared.
    val trimmerFile = trimming
    if (trimmerFile != null) {
        // The first lambda cancels. The second receives the chosen range in ms and loads the video
        // with it.
        VideoTrimmer(
            trimmerFile,
            { trimming = null },
            { from, to ->
                // The pending video is cleared before the coroutine starts, which keeps its own uri.
                trimming = null
                scope.launch { loadVideo(trimmerFile, from, to, ctx, videoState, vFromState, vToState, vdurState, imgState) }
            })
    }
    // Full screen editor, the background color only shows when there is no photo.
    Dialog(onDismissRequest = onDone, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // bg is always kept within STORY_BGS by the color tool's modulo.
        val bgc = Color(android.graphics.Color.parseColor(STORY_BGS[bg]))
        // With a video, img holds its thumbnail, so the video also shows on black.
        Box(Modifier.fillMaxSize().background(if (img != null) Color.Black else bgc)) {
            img?.let { u ->
                Media.thumbBitmap(u)?.let {
                    Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
            }
            // A play mark stands in for the video, with its length and part count under it.
            if (video != null) {
                Column(Modifier.align(Alignment.TopCenter).padding(top = 110.dp),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.PlayCircle, null, Modifier.size(54.dp),
                        tint = Color.White.copy(alpha = .90f))
                    // Minutes and zero-padded seconds. For example, vdur 75 shows "1:15".
                    val dur = "%d:%02d".format(vdur / 60, vdur % 60)
                    // Parts are 30 second chunks rounded up. 75 gives (75 + 29) / 30 = 3, and 30
                    // or less shows no part count.
                    val parts = if (vdur > 30) " · " + T("st_parts").replace("{n}", ((vdur + 29) / 30).toString()) else ""
                    Text(dur + parts,
                        Modifier.padding(top = 8.dp).background(Color(0x8C000000), RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 5.dp),
                        color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Box(Modifier.align(Alignment.Center).padding(24.dp)) {
                // Placeholder while the text is empty.
                if (text.isEmpty()) Text(
                    T("st_ph").let { if (it == "st_ph") "…" else it },
                    Modifier.fillMaxWidth(),
                    color = Color(0x99FFFFFF), fontSize = 26.sp,
                    fontFamily = Mz.display, textAlign = TextAlign.Center)
                // Input past 300 characters is cut off, including pasted text.
                BasicTextField(text, { text = it.take(300) },
                    Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Color.White, fontSize = 26.sp,
                        fontFamily = Mz.display, textAlign = TextAlign.Center),
                    cursorBrush = SolidColor(Color.White))
            }
            // Close top left, tools column right, send bottom right.
            Row(Modifier.statusBarsPadding().padding(10.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Closes the writer and drops the draft.
                IconButton(onClick = onDone) {
                    Icon(Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(26.dp), tint = Color.White)
                }
                Spacer(Modifier.weight(1f))
            }
            Column(Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(top = 64.dp, end = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.End) {
                StoryTool(Icons.Outlined.PhotoLibrary, T("st_media"),
                    { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) })
                // Color only means something behind text, no point offering it on a photo.
                if (img == null && video == null)
                    // Steps through the colors and wraps from the last back to the first.
                    StoryTool(Icons.Filled.Palette, T("st_color"), { bg = (bg + 1) % STORY_BGS.size })
                // Reopens the trimmer for the picked video.
                if (video != null) StoryTool(Icons.Filled.ContentCut, T("st_trim"),
                    { trimming = video })
                if (img != null || video != null)
                    // Clears both the photo and the video with its trim range and thumbnail, so
                    // the draft falls back to a text story.
                    StoryTool(Icons.Outlined.Delete, T("delete"), { img = null; video = null; vFrom = 0; vTo = 0 })
                // Official is the admin control, a regular account never sees it.
                if (app.session.user?.admin == true)
                    // Toggles the flag that publishStory and postStory send. Its first value comes
                    // from the viewer.
                    StoryTool(
                        if (official) Icons.Filled.Verified else Icons.Outlined.VerifiedOutlined,
                        T("st_official") + if (official) " ✓" else "",
                        { official = !official })
            }
            Box(Modifier.align(Alignment.BottomEnd).padding(24.dp)) {
                // While busy, the send button is replaced, so a second tap cannot start a second
                // upload.
                if (busy) Row(verticalAlignment = Alignment.CenterVertically) {
                    if (step.isNotEmpty()) Text(step, Modifier.padding(end = 8.dp), color = Color.White, fontWeight = FontWeight.SemiBold)
                    CircularProgressIndicator(color = Mz.gold)
                } else GoldBtn(Icons.AutoMirrored.Filled.Send, T("send"), 56.dp, {
                    // An empty draft, with no media and only blank text, is ignored.
                    if (img == null && video == null && text.isBlank()) return@GoldBtn
                    // Both helpers reset busy in their finally blocks.
                    busy = true
                    // A video takes priority over img, which for videos holds only the thumbnail.
                    val vid = video
                    if (vid != null) scope.launch { publishStory(ctx, app, vid, onDone, textState, vFromState, vToState, officialState, stepState, busyState) }
                    else scope.launch { postStory(app, onDone, ctx, imgState, textState, bgState, officialState, busyState) }
                })
            }
        }
    }
}

// The two buttons of the viewer and the writer: an icon-with-label action and a compact tool chip.

@Composable
private fun StoryAction(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    onClick: () -> Unit,
) {
    // Equal-width action for the viewer toolbar, with the icon above a one-line label. The
    // highlight tints both parts.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0x8C000000))
            .clickable(onClick = onClick)
            .padding(vertical = 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (highlighted) Color(0xFFFF8A80) else Color.White,
        )
        Text(
            text = label,
            modifier = Modifier.padding(start = 4.dp, top = 3.dp, end = 4.dp),
            color = if (highlighted) Color(0xFFFF8A80) else Color.White,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun StoryTool(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    // Pill button for the writer's tool column, with the icon beside the label.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0x8C000000))
            .clickable(onClick = onClick)
            .padding(start = 12.dp, top = 8.dp, end = 14.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
        Text(
            text = label,
            modifier = Modifier.padding(start = 8.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Short time of a story or chat: the clock time today, else day and month. */
internal fun timeLabel(at: Long): String {
    // A zero or negative time, for example a missing "at", gives an empty label.
    if (at <= 0) return ""
    // Compares calendar day strings in the default time zone. A time at 23:50 yesterday shows as a
    // date, not as 23:50.
    val day = SimpleDateFormat("yyyyMMdd", Locale.ROOT)
    val today = day.format(Date(at)) == day.format(Date())
    // Today shows as hours and minutes, and other days as day and short month in the app's
    // language.
    return SimpleDateFormat(if (today) "HH:mm" else "d MMM", Locale(I18n.lang)).format(Date(at))
}
