package com.mireto.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Small helpers that read and write the Compose state used by the story writer, story viewer
// and story row, plus the two composable buttons (an icon-with-label action and a compact
// tool chip) used on those screens.

fun readStoryWriterFlag56(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun writeStoryWriterFlag57(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readStoryWriterText59(state: MutableState<String>): String {
    return state.value
}

private fun writeStoryWriterText60(state: MutableState<String>, text: String) {
    state.value = text
}

fun readStoryWriterCount62(state: MutableIntState): Int {
    return state.intValue
}

private fun writeStoryWriterCount63(state: MutableIntState, value: Int) {
    state.intValue = value
}

fun readStoryWriterText65(state: MutableState<String>): String {
    return state.value
}

fun writeStoryWriterText66(state: MutableState<String>, text: String) {
    state.value = text
}

private fun readStoryWriterUri68(state: MutableState<Uri?>): Uri? {
    return state.value
}

fun writeStoryWriterUri69(state: MutableState<Uri?>, uri: Uri?) {
    state.value = uri
}

private fun readStoryWriterCount71(state: MutableIntState): Int {
    return state.intValue
}

fun writeStoryWriterCount72(state: MutableIntState, value: Int) {
    state.intValue = value
}

fun readStoryWriterLong74(state: MutableState<Long>): Long {
    return state.value
}

fun writeStoryWriterLong75(state: MutableState<Long>, value: Long) {
    state.value = value
}

fun readStoryWriterLong77(state: MutableState<Long>): Long {
    return state.value
}

fun writeStoryWriterLong78(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readStoryWriterUri80(state: MutableState<Uri?>): Uri? {
    return state.value
}

private fun writeStoryWriterUri81(state: MutableState<Uri?>, uri: Uri?) {
    state.value = uri
}

private fun readStoryWriterText83(state: MutableState<String>): String {
    return state.value
}

fun writeStoryWriterText84(state: MutableState<String>, text: String) {
    state.value = text
}

private fun readStoryWriterFlag86(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun writeStoryWriterFlag87(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun handleStoryWriterPick(
    context: Context,
    scope: CoroutineScope,
    state: MutableState<Uri?>,
    state1: MutableState<String>,
    state2: MutableState<Boolean>,
    uri: Uri?
): Unit {
    if (uri != null) {
        val type = context.contentResolver.getType(uri)
        // A null type becomes an empty string, so media whose type the resolver can't report goes
        // through the non-video path.
        if ((type ?: "").startsWith("video/")) {
            // A video is only recorded here and nothing is launched. Any other pick goes to
            // pickStoryWriterMedia in a coroutine.
            writeStoryWriterUri81(state, uri)
            return Unit
        }
    }
    // A null uri, such as a cancelled pick, changes no state and launches nothing.
    if (uri != null) {
        scope.launch {
            pickStoryWriterMedia(state1, context, uri, state2)
        }
    }
    return Unit
}

private fun clearAndUploadStoryWriterMedia(
    scope: CoroutineScope,
    state: MutableState<Uri?>,
    uri: Uri,
    context: Context,
    state1: MutableState<String>,
    state2: MutableState<Boolean>,
    state3: MutableState<String>,
    state4: MutableIntState,
    state5: MutableState<Boolean>,
    l: Long,
    l1: Long
): Unit {
    // The pending video is cleared before the coroutine starts. The upload gets the uri as an
    // argument rather than reading this state, so clearing it first does not lose the media.
    writeStoryWriterUri81(state, null)
    scope.launch {
        uploadStoryWriterMedia(uri, l, l1, context, state1, state2, state3, state4, state5)
    }
    return Unit
}

private fun writeStoriesRowGroups2(state: MutableState<List<StoryGroup>>, list: List<StoryGroup>) {
    state.value = list
}

fun writeStoriesRowIndex5(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeStoriesRowGroup8(state: MutableState<StoryGroup?>, group: StoryGroup?) {
    state.value = group
}

private fun writeStoryViewerIndex40(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeStoryViewerJson43(state: MutableState<JSONObject?>, json: JSONObject?) {
    state.value = json
}

private fun writeStoryViewerProgress46(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

fun writeStoryViewerPlayer49(state: MutableState<ExoPlayer?>, player: ExoPlayer?) {
    state.value = player
}

@Composable
private fun StoryAction(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    onClick: () -> Unit,
) {
    // clip comes before background and clickable, so both the fill and the touch ripple follow the
    // rounded shape.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0x8C000000))
            .clickable(onClick = onClick)
            .padding(vertical = 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description, so the label is the only text this action carries.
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
    // This uses the same clip-then-background-then-clickable order as StoryAction. The end padding
    // is 2.dp wider than the start padding.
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
        // Unlike StoryAction, the label has no line limit, so a long label wraps and makes the
        // chip taller.
        Text(
            text = label,
            modifier = Modifier.padding(start = 8.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
