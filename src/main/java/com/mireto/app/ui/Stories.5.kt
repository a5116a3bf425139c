package com.mireto.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Verified as VerifiedOutlined
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.mireto.app.MzApp
import com.mireto.app.data.Media
import kotlinx.coroutines.launch
import org.json.JSONObject

private val STORY_BGS = listOf("#5b3fd1", "#1f9d63", "#d2453b", "#e6942a", "#1c7fbf", "#c2307a", "#0a1226")

@Composable
private fun StoryWriter(initialOfficial: Boolean = false, onDone: () -> Unit) {
    var text by remember { mutableStateOf("") }
    var bg by remember { mutableIntStateOf(0) }
    var img by remember { mutableStateOf<String?>(null) }
    // Picked video and its length in seconds.
    var video by remember { mutableStateOf<Uri?>(null) }
    var vdur by remember { mutableIntStateOf(0) }
    // Trim points of the picked video, in ms.
    var vFrom by remember { mutableStateOf(0L) }
    var vTo by remember { mutableStateOf(0L) }
    // A picked video waiting in the trimmer.
    var trimming by remember { mutableStateOf<Uri?>(null) }

    // An empty step hides the label next to the spinner.
    var step by remember { mutableStateOf("") }
    var official by remember { mutableStateOf(initialOfficial) }
    var busy by remember { mutableStateOf(false) }
    val app = MzApp.app
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { u ->
        // Photos go straight into the story, videos open the trimmer first.
        if (u == null) return@rememberLauncherForActivityResult
        // getType can return null; orEmpty turns that into a non-image, so an unknown type opens
        // the trimmer.
        val mime = ctx.contentResolver.getType(u).orEmpty()
        if (mime.startsWith("image/")) {
            scope.launch {
                img = Media.uploadUri(ctx, u)
                video = null
            }
        } else {
            trimming = u
        }
    }
    // Local copy lets the null check smart-cast and gives the callbacks below a fixed uri after
    // trimming is cleared.
    val trimmerFile = trimming
    if (trimmerFile != null) {
        VideoTrimmer(
            trimmerFile,
            { trimming = null },
            { from, to ->
                trimming = null
                // Photo and video exclude each other: accepting a video drops the photo, and
                // picking a photo drops the video.
                video = trimmerFile; img = null
                vFrom = from; vTo = to
                scope.launch {
                    // The length is read from the whole file, not from the from/to trim points.
                    vdur = Media.videoDurationSeconds(ctx, trimmerFile)
                }
            })
    }
    // Full screen editor, the background color only shows when there is no photo.
    Dialog(onDismissRequest = onDone, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // bg is always a valid index, since it starts at 0 and only changes through the modulo
        // step.
        val bgc = Color(android.graphics.Color.parseColor(STORY_BGS[bg]))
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
                    // Minutes and zero-padded seconds, so 75 s reads "1:15".
                    val dur = "%d:%02d".format(vdur / 60, vdur % 60)
                    // Part count is the duration divided by 30 rounded up, shown only past 30 s;
                    // for example 75 s gives (75 + 29) / 30 = 3 parts.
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
                // Input is capped at 300 characters, so longer pasted text is cut off.
                BasicTextField(text, { text = it.take(300) },
                    Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Color.White, fontSize = 26.sp,
                        fontFamily = Mz.display, textAlign = TextAlign.Center),
                    cursorBrush = SolidColor(Color.White))
            }
            // Close top left, tools column right, send bottom right.
            Row(Modifier.statusBarsPadding().padding(10.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onDone) { Icon(Icons.Filled.Close, null, tint = Color.White) }
                Spacer(Modifier.weight(1f))
            }
            Column(Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(top = 64.dp, end = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.End) {
                StoryTool(Icons.Outlined.PhotoLibrary, T("st_media"),
                    { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) })
                // Color only means something behind text, no point offering it on a photo.
                if (img == null && video == null)
                    // Modulo keeps bg within STORY_BGS, wrapping from the last color back to the
                    // first.
                    StoryTool(Icons.Filled.Palette, T("st_color"), { bg = (bg + 1) % STORY_BGS.size })
                // Reopens the trimmer for the picked video.
                if (video != null) StoryTool(Icons.Filled.ContentCut, T("st_trim"),
                    { trimming = video })
                if (img != null || video != null)
                    StoryTool(Icons.Outlined.Delete, T("delete"), { img = null; video = null; vFrom = 0; vTo = 0 })
                // Official is the admin control, a regular account never sees it.
                if (app.session.user?.admin == true)
                    StoryTool(
                        if (official) Icons.Filled.Verified else Icons.Outlined.VerifiedOutlined,
                        T("st_official") + if (official) " ✓" else "",
                        { official = !official })
            }
            Box(Modifier.align(Alignment.BottomEnd).padding(24.dp)) {
                if (busy) Row(verticalAlignment = Alignment.CenterVertically) {
                    if (step.isNotEmpty()) Text(step, Modifier.padding(end = 8.dp), color = Color.White, fontWeight = FontWeight.SemiBold)
                    CircularProgressIndicator(color = Mz.gold)
                } else GoldBtn(Icons.AutoMirrored.Filled.Send, T("send"), 56.dp, {
                    // Nothing is posted when there is no photo, no video and only blank text.
                    if (img == null && video == null && text.isBlank()) return@GoldBtn
                    busy = true
                    // Snapshot of the picked video so the coroutine keeps one non-null value even
                    // if the state changes meanwhile.
                    val vid = video
                    if (vid != null) scope.launch {
                        // A cut is sent only when the end lies after the start; otherwise both
                        // bounds go out as 0, and Delete resets them to 0 for that reason.
                        val cut = vTo > vFrom
                        step = T("st_publishing")
                        // A failed upload or post is swallowed here, and the lines below still
                        // clear the busy state and close the editor.
                        runCatching {
                            // Videos are uploaded only at send time, while photos are uploaded as
                            // soon as they are picked.
                            val url = Media.uploadUri(ctx, vid)
                            Api.post("stories", JSONObject()
                                .put("videoUrl", url)
                                .put("text", text.ifBlank { null })
                                .put("fromMs", if (cut) vFrom else 0L)
                                .put("toMs", if (cut) vTo else 0L)
                                .put("officiallyVerified", official))
                        }
                        step = ""; busy = false
                        onDone()

                    } else scope.launch {
                        // As with video, a failing post is swallowed and the editor closes
                        // regardless.
                        runCatching {
                            Api.post(
                                "stories", JSONObject()
                                    .put("text", text.ifBlank { null })
                                    .put("imageUrl", img).put("background", STORY_BGS[bg])
                                    .put("officiallyVerified", official)
                            )
                        }
                        busy = false; onDone()
                    }

                })
            }
        }
    }
}
