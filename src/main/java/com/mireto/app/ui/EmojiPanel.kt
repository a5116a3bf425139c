/*
 * Draws a bottom emoji and sticker picker in Compose and reports each choice through
 * caller-supplied callbacks. A scrollable group bar switches between the emoji groups from
 * EmojiData and a sticker section. The sticker section has three tabs: word stickers, big emoji,
 * and the user's own images kept by MyStickers. The chosen sticker tab is saved in the "mz_ui"
 * preferences under "stktab", so it is restored the next time the panel opens. StickerBadge and
 * StickerView draw a sticker from its id, and Pill and TabIcon are the selectable chips.
 */
package com.mireto.app.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Inserted emoji go to onEmoji. Word and big-emoji stickers go to onSticker as an id. A tap on a
 * user image passes its path to onMyStickerClick. The delete key is shown only when onDelete is
 * non-null.
 */
@Composable
fun EmojiPanel(
    onEmoji: (String) -> Unit,
    onSticker: (String) -> Unit,
    onMyStickerClick: (String) -> Unit = {},
    height: androidx.compose.ui.unit.Dp = 300.dp,
    onDelete: (() -> Unit)? = null
) {
    val ctx = LocalContext.current
    // This runs on every recomposition, before groups, big and stickers are read below.
    EmojiData.load(ctx)   // يحمّل بيانات الإيموجي والملصقات
    // The sticker section's index is the number of emoji groups. For example, with 8 groups, index
    // 8 shows stickers, even though its tab is drawn first in the bar.
    var group by remember { mutableIntStateOf(0) } // 0..n-1 = مجموعات إيموجي ، n = ملصقات + صورك
    // The tab is read from preferences only once, when it is first remembered. Any stored value
    // other than "emoji" or "mine" falls through to the word-sticker branch.
    var tab by remember { mutableStateOf(ctx.getSharedPreferences("mz_ui", Context.MODE_PRIVATE).getString("stktab", "words") ?: "words") } // at stickers group: words|emoji|mine
    // This is a snapshot that does not follow MyStickers on its own. Every add or remove below
    // reassigns it so the grid recomposes.
    var mine by remember { mutableStateOf(MyStickers.list(ctx)) }
    // The picker gives a null uri when the user backs out, and then nothing happens. A null path
    // from fromUri is reported with the file_too_large error instead of being saved.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            val path = MyStickers.fromUri(ctx, uri)
            if (path != null) { MyStickers.add(ctx, path); mine = MyStickers.list(ctx); toast(ctx, "✓ " + T("stk_saved")) }
            else toast(ctx, I18n.err("file_too_large"))
        }
    }
    // Each entry is a pair of tab icon and emoji list; the icon feeds the bar and the list feeds
    // the grid.
    val allGroups = EmojiData.groups
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
            .shadow(10.dp, RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
            .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
            .background(Mz.card.copy(alpha = 0.98f))
            .border(1.dp, Mz.line, RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
            .height(height).padding(top = 6.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // شريط المجموعات — قابل للتمرير أفقياً
        androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f makes this row take only the width left beside the fixed-size delete key, and
        // it scrolls sideways inside that width.
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.weight(1f)
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 6.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top
        ) {
            // Selecting this tab sets group to allGroups.size, which is the sticker index
            // described above.
            TabIcon("🏷", group == allGroups.size) { group = allGroups.size }
            allGroups.forEachIndexed { i, (ic, _) -> TabIcon(ic, group == i) { group = i } }
        }
            // مفتاح الحذف — بجانب شريط المجموعات؛ الضغط المطوّل يحذف 12 مرة
            if (onDelete != null) {
                // The key uses raw tap detection instead of clickable, so it can tell a tap from a
                // long press.
                androidx.compose.foundation.layout.Box(
                    Modifier.size(48.dp, 40.dp).clip(RoundedCornerShape(10.dp))
                        .pointerInput(Unit) {
                            // A long press makes twelve onDelete calls in a row within one gesture
                            // callback. It does not repeat while the finger is held.
                            detectTapGestures(
                                onLongPress = { repeat(12) { onDelete() } },
                                onTap = { onDelete() }
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    androidx.compose.material3.Icon(
                        androidx.compose.material.icons.Icons.AutoMirrored.Outlined.Backspace, null,
                        Modifier.size(22.dp), tint = Mz.text
                    )
                }
            }
        }
        // Values below this index show emoji groups; this value shows stickers.
        val stickerIdx = allGroups.size
        if (group < stickerIdx) {
            // group is never negative, so getOrNull only misses if the group list has shrunk; the
            // empty list then gives an empty grid.
            val list = allGroups.getOrNull(group)?.second ?: emptyList()
            // Adaptive cells fit as many 44dp columns as the width allows. For example, a 360dp
            // panel gives 8 columns, since 360 / 44 is about 8.2.
            LazyVerticalGrid(columns = GridCells.Adaptive(44.dp), modifier = Modifier.fillMaxWidth().weight(1f)) {
                // The emoji text itself is sent to onEmoji, not an id.
                items(list) { Text(it, fontSize = 26.sp, modifier = Modifier.padding(6.dp).clickable { onEmoji(it) }) }
            }
        } else {
            // تبويبات الملصقات: كلمات | إيموجي كبير | صوري
            androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Each pair is a persisted tab id and its translated label. Only the ids are
                // compared against tab.
                for ((id, label) in listOf("words" to "💬 " + T("stk_words"), "emoji" to "😀 " + T("stk_emoji"), "mine" to "⭐ " + T("stk_mine"))) {
                    // The tab changes at once, and apply writes the preference in the background.
                    Pill(label, tab == id) { tab = id; ctx.getSharedPreferences("mz_ui", Context.MODE_PRIVATE).edit().putString("stktab", id).apply() }
                }
            }
            Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Big emoji are laid out four per row. For example, 10 emoji give rows of 4, 4 and
                // 2.
                if (tab == "emoji") {
                    // إيموجي كبير
                    EmojiData.big.chunked(4).forEach { row ->
                        androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                            row.forEach { e ->
                                androidx.compose.foundation.layout.Box(
                                    Modifier.padding(4.dp).size(72.dp).clip(RoundedCornerShape(14.dp))
                                        .clickable { onSticker(EmojiData.emoId(e)) },
                                    contentAlignment = Alignment.Center
                                ) { androidx.compose.material3.Text(e, fontSize = 42.sp) }
                            }
                            // Short rows are padded with 80dp spacers, which is the 72dp cell plus
                            // 4dp padding on each side. This keeps SpaceEvenly placing the cells
                            // in the same columns as full rows.
                            repeat(4 - row.size) { androidx.compose.foundation.layout.Spacer(Modifier.size(80.dp)) }
                        }
                    }
                } else if (tab == "mine") {
                    // زر الإضافة أولاً ثم صورك
                    (listOf<String?>(null) + mine).chunked(3).forEach { row ->
                        androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                            row.forEach { p ->
                                if (p == null) {
                                    androidx.compose.foundation.layout.Column(
                                        Modifier.padding(4.dp).size(86.dp).clip(RoundedCornerShape(14.dp))
                                            .border(1.5.dp, Mz.gold, RoundedCornerShape(14.dp))
                                            .clickable { pick.launch(androidx.activity.result.PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                                        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        Text("＋", color = Mz.gold, fontSize = 26.sp)
                                        Text(T("stk_add"), color = Mz.muted, fontSize = 10.sp, textAlign = TextAlign.Center, maxLines = 2)
                                    }
                                } else {
                                    // The list position is what MyStickers.remove takes. After
                                    // removing, the list is read again.
                                    val idx = mine.indexOf(p)
                                    // ضغط مطوّل = حذف الصورة
                                    androidx.compose.foundation.layout.Box(
                                        Modifier.padding(4.dp).size(86.dp).clip(RoundedCornerShape(14.dp))
                                            .combinedClickable(onClick = { onMyStickerClick(p) },
                                                onLongClick = { MyStickers.remove(ctx, idx); mine = MyStickers.list(ctx) }),
                                        contentAlignment = Alignment.TopStart
                                    ) { StickerImage(p, false, 86) }
                                }
                            }
                            // The padding spacer is 94dp, which is the 86dp cell plus 4dp padding
                            // on each side.
                            repeat(3 - row.size) { androidx.compose.foundation.layout.Spacer(Modifier.size(94.dp)) }
                        }
                    }
                    // The hint appears under the add button only while there are no saved images.
                    if (mine.isEmpty()) Text(T("stk_mine_hint"), color = Mz.muted, fontSize = 12.sp, modifier = Modifier.padding(8.dp))
                } else {
                    // كلمات
                    EmojiData.stickers.chunked(3).forEach { row ->
                        androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                            // Each word sticker takes a weighted third of the row. A tap sends its
                            // id.
                            row.forEach { s ->
                                androidx.compose.foundation.layout.Box(
                                    Modifier.weight(1f).padding(4.dp).clickable { onSticker(s.id) },
                                    contentAlignment = Alignment.Center
                                ) { StickerBadge(s, compact = true) }
                            }
                            // Weighted spacers fill the missing cells, so a short last row keeps
                            // thirds the same width as full rows.
                            repeat(3 - row.size) { androidx.compose.foundation.layout.Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * This is a 40dp square group button that shows its selection as a faint gold background.
 */
@Composable
private fun TabIcon(icon: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
            .background(if (selected) Mz.gold.copy(alpha = 0.2f) else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(icon, fontSize = 20.sp) }
}

/** ملصق جاهز: إيموجي كبير + اسم كلمة واضحة — أشكال جميلة جاهزة */
@Composable
fun StickerBadge(s: Sticker, compact: Boolean = false) {
    // The background is a gradient from the sticker color to the same color at 75% alpha. Compact
    // mode cuts the vertical padding from 12dp to 8dp and the text from 44/15sp to 30/12sp.
    androidx.compose.foundation.layout.Column(
        modifier = androidx.compose.ui.Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(
                androidx.compose.ui.graphics.Brush.linearGradient(
                    listOf(s.color, s.color.copy(alpha = 0.75f))
                )
            )
            .border(2.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(18.dp))
            .let { if (compact) it.padding(horizontal = 12.dp, vertical = 8.dp) else it.padding(horizontal = 12.dp, vertical = 12.dp) },

        verticalArrangement = Arrangement.Top,
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
    ) {
        Text(s.emoji, fontSize = if (compact) 30.sp else 44.sp)
        Text(s.label, color = Color.White, fontSize = if (compact) 12.sp else 15.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center, maxLines = 2)
    }
}

/** يعرض ملصقاً/إيموجي مرسلاً: ملصق جاهز أو إيموجي كبير */
@Composable
fun StickerView(id: String) {
    // EmojiData is loaded here as well, so a sent sticker can be drawn even if the panel has never
    // been opened.
    val ctx = LocalContext.current
    EmojiData.load(ctx)
    when {
        // Ids starting with "e_" are big emoji; they are turned back into their glyph and drawn at
        // 64sp.
        id.startsWith("e_") -> Text(EmojiData.emoFromId(id), fontSize = 64.sp)
        else -> {
            // Any other id is looked up among the word stickers. The first match is drawn full
            // size.
            val s = EmojiData.stickers.firstOrNull { it.id == id }
            if (s != null) StickerBadge(s)
            else Text("🏷", fontSize = 40.sp)   // احتياط لإيبد لا نعرفه
        }
    }
}

/**
 * This is a rounded toggle chip used for the sticker tabs. When on, it has a gold fill, border and
 * text.
 */
@Composable
fun Pill(t: String, on: Boolean, onClick: () -> Unit) {
    // Clipping comes before clickable so the ripple stays inside the rounded shape; the selected
    // state uses the gold tint and a gold border.
    Box(Modifier.clip(RoundedCornerShape(12.dp)).background(if (on) Mz.gold.copy(alpha = 0.2f) else Mz.sunken).border(1.dp, if (on) Mz.gold else Mz.line, RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 7.dp)) {
        // The label is kept to one line so the chips stay the same height in their row.
        Text(t, color = if (on) Mz.gold else Mz.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
