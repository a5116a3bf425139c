/*
 * Renders the non-text payloads of chat messages, each held in a JSONObject: call entries, file
 * transfers, contact cards and stickers. Every card takes its text color from the surrounding
 * bubble and sizes itself to the shared widths BUBBLE_MID or BUBBLE_WIDE. FileCard collects the
 * FileXfer.progress state map, so any change to a transfer entry recomposes the card and updates
 * its status line, and a tap hands the file's id, sender and chat to FileXfer.request. Sticker
 * images and file thumbnails arrive as base64 data URLs and are decoded by dataImage inside
 * remember, so the decode runs again only when its key changes.
 */
package com.mireto.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.app.MzApp
import com.mireto.app.data.FileXfer
import com.mireto.app.data.abs
import com.mireto.app.data.str
import org.json.JSONObject

/** Fixed card widths inside chat bubbles; file cards are a bit wider. */
val BUBBLE_MID = 230.dp
val BUBBLE_WIDE = 270.dp

@Suppress("unused")
private val keepArr = Arrangement.Center

/** Call-entry card: icon, call kind and status in one row. */
@Composable
fun CallCard(call: JSONObject, dimmed: Boolean, color: Color, status: String = "") {
    val video = call.optBoolean("video")
    val missed = call.optBoolean("missed")
    // A record with no "ended" key counts as finished, so it never shows as running.
    val ended = call.optBoolean("ended", true) // false = call still running
    val accent = if (missed) Color(0xFFFF6B6B) else Color(0xFF4FD1A1)
    Row(Modifier.width(BUBBLE_MID).height(if (video) 40.dp else 34.dp), verticalAlignment = Alignment.CenterVertically) {
        val circleSize = if (video) 30.dp else 26.dp
        Box(
            Modifier.size(circleSize).clip(CircleShape).background(accent.copy(alpha = 0.18f))
                .border(1.dp, accent.copy(alpha = 0.4f), CircleShape),
            contentAlignment = Alignment.Center
        ) { Icon(if (video) Icons.Outlined.Videocam else Icons.Outlined.Call, null, Modifier.size(circleSize * 0.55f), tint = accent) }
        Spacer(Modifier.width(7.dp))
        Text(T(if (video) "call_video" else "call_voice"), color = color, fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, softWrap = false)
        // Single line with an ellipsis; the weight bounds the width.
        Text(" · " + T(if (!ended) "call_running" else if (missed) "call_missed" else "call_ended"),
            color = if (missed) Color(0xFFFF8A8A) else color.copy(alpha = if (dimmed) 0.8f else 0.7f), fontSize = 12.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false))
        // Status sits at the end of the row.
        Spacer(Modifier.weight(1f))
        // The status is shown only when non-empty, with two leading spaces to keep it apart from
        // the call text.
        if (status.isNotEmpty()) Text("  $status", color = color.copy(alpha = 0.6f), fontSize = 10.5.sp,
            maxLines = 1, softWrap = false)
    }
}

/**
 * Uses binary units with thresholds checked from largest to smallest. MB and GB show one decimal,
 * KB is integer-divided: 1536 gives "1 KB" and 1572864 gives "1.5 MB". String.format uses the
 * default locale, so the decimal separator can be a comma.
 */
private fun fmtSize(n: Long): String = when {
    n >= 1024L * 1024 * 1024 -> "%.1f GB".format(n / (1024.0 * 1024 * 1024))
    n >= 1024L * 1024 -> "%.1f MB".format(n / (1024.0 * 1024))
    n >= 1024 -> "${n / 1024} KB"
    else -> "$n B"
}

/** Decode a "data:…;base64," URL to a Bitmap (cheap previews). */
private fun dataImage(u: String): Bitmap? = runCatching {
    // If "base64," is missing, substringAfter returns the whole string, which is then decoded as
    // raw base64.
    val b64 = u.substringAfter("base64,")
    // A malformed base64 string throws here and runCatching turns that into null. BitmapFactory
    // also returns null for bytes it cannot decode, so either failure leaves the caller with no
    // bitmap.
    val bytes = Base64.decode(b64, Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}.getOrNull()

/** File message card: icon (or tiny thumb), name and size or download progress.
 *  Tapping requests the file from the sender. */
@Composable
fun FileCard(f: JSONObject, from: String, chatId: String, color: Color) {
    val ctx = LocalContext.current
    val progress by FileXfer.progress.collectAsState()
    val id = f.str("id"); val type = f.str("type"); val name = f.str("name")
    // Thumbnail embedded in the message, shown without downloading the file.
    val thumb = remember(id) { f.str("thumb").takeIf { it.isNotEmpty() }?.let { dataImage(it) } }
    // The order of the checks matters. "image/" is tested first, and pdf and zip match on
    // substrings, so "application/zip" gives the compressed icon and anything unmatched gives the
    // generic page.
    val fallback = when {
        type.startsWith("image/") -> "🖼"; type.contains("pdf") -> "📕"
        type.startsWith("audio/") -> "🎵"; type.startsWith("video/") -> "🎬"
        type.contains("zip") || type.contains("compressed") -> "🗜"; else -> "📄"
    }
    val prog = progress[id] // null idle · "…" connecting · "✗" failed · otherwise progress text
    // The click handler has no guard, so a tap calls request whatever the current progress entry
    // holds, including while a transfer is already connecting or running.
    Row(Modifier.width(BUBBLE_WIDE).clickable {
        FileXfer.request(ctx, id, from, chatId, name, type) // P2P fetch
    }, verticalAlignment = Alignment.CenterVertically) {
        if (thumb != null) {
            // Small cropped preview.
            Image(thumb.asImageBitmap(), null, contentScale = ContentScale.Crop,
                modifier = Modifier.size(26.dp).clip(RoundedCornerShape(7.dp)))
        } else {
            Box(Modifier.size(26.dp).clip(RoundedCornerShape(7.dp)).background(Color.White.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) { Text(fallback, fontSize = 14.sp) }
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            // Filename on a single line so a long name ellipsizes instead of
            // overflowing or growing the card.
            Text(name, color = color, fontWeight = FontWeight.Bold, fontSize = 12.5.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The branches are ordered so that "…" and "✗" are caught before the generic progress
            // case. For example, "…" shows "file_connecting", "✗" shows "file_sender_offline", any
            // other text is appended after "file_receiving", and null falls through to the size
            // and the P2P label.
            val sub = when {
                prog == "…" -> T("file_connecting")
                prog != null && prog != "✗" -> T("file_receiving") + " $prog"
                prog == "✗" -> T("file_sender_offline")
                else -> fmtSize(f.optLong("size")) + " · " + T("file_p2p")
            }
            Text(sub, color = if (prog == "✗") Color(0xFFFF8A8A) else color.copy(alpha = 0.7f), fontSize = 10.5.sp,
                // A failed download wraps to up to 3 lines so the full reason shows.
                maxLines = if (prog == "✗") 3 else 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(6.dp))
        Box(Modifier.size(22.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center
        ) { Text(if (FileXfer.has(ctx, id)) "↗" else "⬇", color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
    }
}

/** Contact card: avatar and name, with a button to view the profile. */
@Composable
fun ContactCard(k: JSONObject, color: Color, onProfile: (String) -> Unit) {
    val contactId = k.str("id")
    // No profile button on your own card.
    val isSelf = contactId == MzApp.app.session.user?.id
    Column(Modifier.widthIn(min = 200.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(k.str("name"), abs(k.str("avatar")), 34.dp)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(k.str("name"), color = color, fontWeight = FontWeight.Bold)
                Text(T("ct_card"), color = color.copy(alpha = 0.7f), fontSize = 12.sp)
            }
        }
        if (!isSelf) {
            Box(
                Modifier.padding(top = 8.dp).clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.14f))
                    .clickable { onProfile(k.str("id")) }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) { Text("👤 ${T("pc_view")}", color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}

/** Standalone sticker (data:…;base64 in the message). Tap the ＋ to save it to
 *  your "My stickers" collection. */
@Composable
fun StickerImage(u: String, canSave: Boolean, size: Int = 110) {
    val ctx = LocalContext.current
    // A sticker URL that fails to decode yields null. Nothing is then drawn, but the save button
    // below still appears when canSave is true.
    val bmp = remember(u) { dataImage(u) }
    Box {
        // The Int size parameter is converted to dp, so the default draws a 110 dp square with the
        // whole sticker fitted inside it.
        bmp?.let { Image(it.asImageBitmap(), "Sticker", Modifier.size(size.dp), contentScale = ContentScale.Fit) }
        if (canSave) Box(
            Modifier.align(Alignment.TopEnd).size(26.dp).clip(CircleShape)
                .background(Color(0xCC000000)).clickable { MyStickers.add(ctx, u); toast(ctx, "✓ " + T("stk_saved")) },
            contentAlignment = Alignment.Center
        ) { Text("＋", color = Color.White, fontSize = 14.sp) }
    }
}
