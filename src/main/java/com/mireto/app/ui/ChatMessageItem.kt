/*
 * Renders one entry of a reversed chat list as a composable: an optional day chip, a selection
 * circle while multi-select is on, and a message bubble that can be swiped sideways to start a
 * reply. The item reads its neighbour at idx + 1 to decide the day chip, grouping and corner
 * shape. It takes its delivery tick from the chat's dlvAt and seenAt, and that tick picks the
 * bubble fill, text colour and shadow. The shared states fsel, menuFor, viewing and app.hub.reply
 * are only written here: fsel holds the selected ids, menuFor the message whose menu opens,
 * viewing the media to open, and reply the chat id and message to answer. Tap and long press
 * toggle selection while fsel is non-null and open the menu otherwise.
 */
package com.mireto.app.ui

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.app.MzApp
import com.mireto.app.data.Chat
import com.mireto.app.data.Message
import com.mireto.app.data.str
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

// One message row of the chat list: day chip, selection box, swipe-to-reply and the bubble.
@Composable
internal fun LazyItemScope.ChatMessageItem(
    idx: Int,
    rev: List<Message>, me: String, groupOf: (String) -> List<String>, fsel: MutableState<Set<String>?>,
    app: MzApp, chatId: String, blocked: MutableState<List<String>>, chat: Chat?,
    theme: ChatTheme, maxW: Dp, menuFor: MutableState<Message?>, ctx: Context,
    fs: TextUnit, onProfile: (String?) -> Unit, albums: HashMap<String, List<Message>>,
    scope: CoroutineScope, listState: LazyListState, viewing: MutableState<Message?>
) {
            // rev is ordered newest first, so the message at idx + 1 is the older neighbour that
            // is drawn just above this one.
            val m = rev[idx]
            val mine = m.from == me
            val prev = rev.getOrNull(idx + 1)
            // The oldest message (no prev) always gets a day chip, as does any message whose day
            // differs from the one before it.
            val showDay = prev == null || dayOf(prev.at) != dayOf(m.at)
            // Grouping never crosses a day chip, so a sender's run restarts each day and its first
            // bubble gets the full top spacing and round corner.
            val grouped = prev != null && !showDay && prev.from == m.from
            val selecting = fsel.value != null
            // The lambda reads fsel.value only when it is called, so remembering it by m and
            // groupOf still sees the current selection. Call lines can never be selected.
            val toggle = remember(m, groupOf) { {
                val sel = fsel.value
                if (sel != null && m.call == null) {
                    val ids = groupOf(m.id)
                    // groupOf can return several ids, and they are added or removed as one unit,
                    // judged by whether this message's own id is selected. For example, with sel =
                    // {a} and groupOf(b) = [b, c], tapping b gives {a, b, c}, and tapping it again
                    // gives {a}.
                    val now = if (sel.contains(m.id)) sel - ids.toSet() else sel + ids
                    // Removing the last id sets fsel back to null, which leaves selection mode for
                    // every row.
                    fsel.value = now.ifEmpty { null }
                }
            } }
            // +1 swipes right, -1 left: my bubbles swipe the other way, and RTL mirrors both
            val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
            // Worked values: someone else's message in LTR gives 1, my message in LTR gives -1,
            // and my message in RTL gives 1. The offset is applied with absoluteOffset, which does
            // not mirror, so the RTL factor has to be folded in here.
            val dir = (if (mine) -1f else 1f) * (if (rtl) -1f else 1f)
            // while the finger is down the bubble follows it instantly; on release it eases back
            val off = remember(m.id) { mutableStateOf(0f) }
            // Both swipe states are keyed by m.id, so a reused row with a different message starts
            // at rest.
            val dragging = remember(m.id) { mutableStateOf(false) }
            // With a 0 ms tween, animOff tracks off exactly during a drag. Once dragging is false
            // the target becomes 0 and the bubble slides back over 180 ms.
            val animOff by animateFloatAsState(if (dragging.value) off.value else 0f,
                animationSpec = tween(if (dragging.value) 0 else 180), label = "sw")
            val density = LocalDensity.current
            // The bubble can move at most 80 dp. A reply fires at 56 dp, and the ↩ arrow shows
            // after half of that, 28 dp.
            val maxSwipe = with(density) { 80.dp.toPx() }
            val releaseT = with(density) { 56.dp.toPx() }
            // stickers and caption-less image/video render without a bubble; not for blocked senders
            val stickerImg = m.raw.str("stickerImg")
            // Media counts as bare only when nothing else has to be drawn around it: no caption,
            // no reply quote and no forwarded marker.
            val bareMedia = (m.media?.kind == "image" || m.media?.kind == "video") && m.text.isEmpty()
                    && m.raw.optJSONObject("reply") == null && !m.raw.optBoolean("fwd")
            // For a blocked sender bare is false even for stickers, so the content falls through
            // to the plain text branch inside a normal bubble.
            val bare = (m.sticker != null || stickerImg.isNotEmpty() || bareMedia) && !blocked.value.contains(m.from)
            // my message's delivery state in a 1:1 chat: the chat's dlvAt/seenAt vs the message time
            val tick = if (mine && chat != null && !chat.isGroup && m.call == null)
                // Comparisons are inclusive, and seen is checked first. For example, with m.at =
                // 1000, dlvAt = 1200 and seenAt = 900, the tick is "dlv". Group chats, call lines
                // and other people's messages get an empty tick.
                when { chat.seenAt >= m.at -> "seen"; chat.dlvAt >= m.at -> "dlv"; else -> "sent" } else ""
            // my call lines, media, files and not-yet-delivered messages share one dark palette
            val sending = mine && (m.call != null || m.media != null
                    || m.raw.optJSONObject("file") != null || tick == "sent")
            // The order of branches matters: sending is tested before the tick, so my media or
            // file that has been seen still uses the dark gradient. The theme colours me1 and me2
            // only apply when none of these cases match.
            val bubbleBrush = when {
                !mine -> SolidColor(theme.other)
                sending -> Brush.verticalGradient(listOf(Color(0xFF2A3350).copy(alpha = .78f), Color(0xFF141A2E).copy(alpha = .72f)))
                tick == "dlv" -> Brush.linearGradient(listOf(Color(0xFFE3FAEC), Color(0xFFAEE9C6)))
                tick == "seen" -> Brush.linearGradient(listOf(Color(0xFF46C486), Color(0xFF1F9A62)))
                else -> Brush.linearGradient(listOf(theme.me1, theme.me2))
            }
            val textColor = when {
                !mine -> theme.otherInk
                sending -> Color(0xFFEEF5F2)
                tick == "dlv" -> Color(0xFF0E2A1B)
                tick == "seen" -> Color.White
                else -> theme.meInk
            }
            // Text colour and shadow follow the same tick cases as the fill. The shadow is black
            // for "sent", for other people's messages and for group chats.
            val shadowColor = when (tick) { "seen" -> Color(0xFF28AA6E); "dlv" -> Color(0xFF78DCAA); else -> Color.Black }
            // the corner next to a same-sender neighbour is tighter
            val shape = if (mine) RoundedCornerShape(18.dp, if (grouped) 7.dp else 18.dp, 5.dp, 18.dp)
                        else RoundedCornerShape(if (grouped) 7.dp else 18.dp, 18.dp, 18.dp, 5.dp)
            // This is the same test as selecting combined with membership: it is true only while
            // selection mode is on and this message's id is in the set.
            val sel = fsel.value?.contains(m.id) == true
            var rowMod = Modifier.fillMaxWidth().padding(top = if (grouped) 2.dp else 6.dp)
            // In selection mode the whole row width toggles selection, not only the bubble.
            if (selecting) rowMod = rowMod.clickable { toggle() }
            // swipe-to-reply: not while selecting, on call lines or from blocked senders
            if (!selecting && m.call == null && !blocked.value.contains(m.from)) {
                // The gesture is keyed by m.id. In onDragEnd the reply is published before off is
                // reset, so the threshold is read from the finished drag. Clamping (off + dx) *
                // dir to 0..maxSwipe and multiplying by dir again stops any movement against the
                // reply direction. For example, with dir = 1, off = 30 and dx = -50, off becomes
                // 0.
                rowMod = rowMod.pointerInput(m.id) {
                    detectHorizontalDragGestures(
                        onDragStart = { dragging.value = true },
                        onDragEnd = {
                            if (abs(off.value) >= releaseT) app.hub.reply.value = chatId to m
                            dragging.value = false
                            off.value = 0f
                        },
                        onDragCancel = { dragging.value = false; off.value = 0f }
                    ) { change, dx ->
                        change.consume()
                        // only the reply direction moves the bubble, at most `maxSwipe` px
                        off.value = ((off.value + dx) * dir).coerceIn(0f, maxSwipe) * dir
                    }
                }
            }
            // The bubble modifier is built in order: width cap, shadow, clip, fill, hairline,
            // click handling, selection ring, then inner padding. Because padding comes last, the
            // click area and the ring cover the whole bubble.
            var bubble = Modifier.widthIn(max = maxW)
            // soft shadow tinted by the delivery state, the fill, and a hairline edge
            if (!bare) bubble = bubble
                .shadow(if (sending) 0.dp else 6.dp, shape,
                    ambientColor = shadowColor.copy(alpha = .35f), spotColor = shadowColor.copy(alpha = .35f))
                .clip(shape).background(bubbleBrush)
                .border(1.dp,
                    if (sending) Color.White.copy(alpha = .22f) else if (mine) Color.Transparent else Color.White.copy(alpha = .07f), shape)
            // Tap and long press do the same thing: they toggle the selection while in selection
            // mode and open the menu for m otherwise.
            bubble = bubble.combinedClickable(onClick = { if (fsel.value != null) toggle() else menuFor.value = m },
                    onLongClick = { if (fsel.value != null) toggle() else menuFor.value = m })
            // The gold ring is added after the clip, so bare stickers and media also get an
            // outline when selected.
            if (fsel.value?.contains(m.id) == true)
                bubble = bubble.border(2.dp, Mz.gold, shape)
            // bare media gets no padding (a blocked sender's media keeps its bubble and padding);
            // calls and voice sit a little higher
            val padX = if (bare && bareMedia) 0.dp else 10.dp; val padTop = if (bare && bareMedia) 0.dp else if (m.call != null || m.media?.kind == "voice") 4.dp else 5.dp
            // Bottom padding stays at 4 dp even for bare media, which leaves room below it for the
            // footer row.
            bubble = bubble.padding(start = padX, top = padTop, end = padX, bottom = 4.dp)
            Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                if (showDay) Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                    Chip(dayLabel(m.at), Modifier, Mz.card.copy(alpha = .9f), Mz.text) }
                Row(rowMod, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // selection checkbox, visible only while selecting, before the bubble
                    if (selecting) Box(Modifier.padding(end = 8.dp).size(22.dp).clip(CircleShape)
                            .background(if (sel) Mz.gold else Color.Black.copy(alpha = .18f))
                            .border(2.dp, if (sel) Mz.gold else Mz.text.copy(alpha = .45f), CircleShape),
                            contentAlignment = Alignment.Center) { if (sel) Text("✓", color = Mz.onGold, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                    // swipe-reply arrow revealed beside the moved bubble
                    if (abs(animOff) > releaseT * .5f && !mine) Text("↩", color = Mz.gold, fontSize = 18.sp, modifier = Modifier.padding(end = 4.dp))
                    // weight(1f) makes the inner row fill the space left after the checkbox and
                    // arrow. Its horizontal arrangement pushes my bubbles to the end and others to
                    // the start, and the offset moves the whole row by the animated pixels.
                    Row(Modifier.weight(1f).absoluteOffset { IntOffset(animOff.toInt(), 0) },
                        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
                        Column(bubble, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            if (chat != null && chat.isGroup && !mine) Text(m.fromName, color = Mz.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            // forwarded marker
                            if (m.raw.optBoolean("fwd")) Text("↪ " + T("fwd_label"), color = textColor.copy(alpha = .70f), fontSize = 11.5.sp, fontStyle = FontStyle.Italic)
                            // Tapping the quote looks up the quoted id in rev and scrolls the list
                            // to that index. If the original message is not in rev, the tap does
                            // nothing.
                            val rep = m.raw.optJSONObject("reply"); if (rep != null) ReplyQuote(rep, me, textColor, remember(rev, rep, scope, listState) { {
                                val i = rev.indexOfFirst { it.id == rep.str("id") }
                                if (i >= 0) scope.launch { listState.animateScrollToItem(i) }
                                Unit } })
                            // A stickerImg only reaches its branch when bare is true and bareMedia
                            // is false, so bare captionless images and videos skip it and go on to
                            // the album or media branch.
                            if (bare && m.sticker != null) StickerView(m.sticker)
                            else if (bare && !bareMedia) StickerImage(stickerImg, !mine)
                            else if (m.call != null) {
                                // Call cards get the time passed in, because the footer is hidden
                                // for calls unless the message is edited or has reactions.
                                CallCard(m.call, mine, textColor, SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(m.at)))
                            }
                            else if (m.loc != null && !blocked.value.contains(m.from)) LocCard(m.loc, textColor) { openUrl(ctx, "geo:${m.loc.optDouble("lat")},${m.loc.optDouble("lng")}?q=${m.loc.optDouble("lat")},${m.loc.optDouble("lng")}") }
                            else if (m.raw.optJSONObject("file") != null && !blocked.value.contains(m.from)) {
                                // For a file, the caption is drawn below the card, inside the same
                                // bubble.
                                FileCard(m.raw.getJSONObject("file"), m.from, chatId, textColor)
                                if (m.text.isNotEmpty()) Text(m.text, color = textColor, fontSize = fs, lineHeight = fs * 1.4f)
                            }
                            else if (m.contact != null && !blocked.value.contains(m.from)) ContactCard(m.contact, textColor, onProfile)
                            else if (albums[m.id] != null && !blocked.value.contains(m.from)) AlbumGrid(albums[m.id]!!, remember { { am: Message -> viewing.value = am } })
                            else if (m.media != null && !blocked.value.contains(m.from)) {
                                // The remembered lambda opens this message in the shared viewer.
                                // It is keyed by m, so it is recreated when the message object
                                // changes.
                                MediaBubble(chatId, m, remember(m) { { viewing.value = m } })
                                if (m.text.isNotEmpty()) Text(m.text, color = textColor, fontSize = fs, lineHeight = fs * 1.4f)
                            }
                            else {
                            // All other content ends up here, including the rich types from
                            // blocked senders. bodyOf receives the blocked list to build that
                            // text.
                            SymText(bodyOf(m, blocked.value), textColor, fs, lineHeight = fs * 1.4f)
                            }
                            if (m.reacts.isNotEmpty()) {
                                // Each emoji is listed once, with its count appended only when
                                // more than one id reacted. For example, {❤ → [a, b], 👍 → [c]}
                                // gives "❤2 👍".
                                val reactLine = m.reacts.map { (e, ids) -> if (ids.size > 1) "$e${ids.size}" else e }.joinToString(" ")
                                Text(reactLine, fontSize = 13.sp)
                            }
                            // call and voice lines show their own time; they get this footer only for edits or reactions
                            if ((m.call == null && m.media?.kind != "voice") || m.edited > 0 || m.reacts.isNotEmpty()) Row(Modifier.align(Alignment.End),
                                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                // Bare content has no bubble fill behind it, so the footer uses
                                // the screen text colour instead of the bubble ink.
                                val metaColor = if (bare) Mz.text.copy(alpha = .8f) else textColor.copy(alpha = .70f)
                                if (m.edited > 0) Text(T("me_edited") + " · ", color = metaColor, fontSize = 11.sp)
                                // HH:mm with Locale.ROOT always gives 24-hour Western digits. The
                                // time zone is the device default, because SimpleDateFormat uses
                                // it.
                                Text(SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(m.at)), color = metaColor, fontSize = 10.5.sp)
                            }
                        }
                        // My bubbles move toward the start side, so their arrow is drawn after the
                        // bubble. Other people's arrow is drawn before the row, outside it.
                        if (abs(animOff) > releaseT * .5f && mine) Text("↩", color = Mz.gold, fontSize = 18.sp, modifier = Modifier.padding(start = 4.dp))
                    }
                }
            }
}
