/*
 * Builds the chat-appearance and ringtone settings screens and the chat wallpaper they share.
 * ChatWallpaper and ChatLookScreen read the theme, wallpaper key and size from ChatLook and touch
 * ChatLook.ver so they redraw after a change. WallBox paints a vertical gradient first, then a
 * tinted pattern, a darkened photo drawable or the user's saved image on top. RingScreen seeds
 * local state from RingSet and Tones, writes picked files and settings back, and routes every
 * preview through one shared MediaPlayer slot. SubPage and Pill are the page wrapper and toggle
 * chip the screens are built from.
 */
package com.mireto.app.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.app.R
import com.mireto.app.data.Media
import com.mireto.app.push.Adhan
import com.mireto.app.push.Tones

// معاينة الخلفية والفقاعات
@Composable
internal fun LookPreview(theme: ChatTheme, bg: String, modifier: Modifier, small: Boolean = false) {
    // In small mode the corners, padding and gaps shrink so the preview fits a thumbnail tile.
    Box(modifier.clip(RoundedCornerShape(if (small) 10.dp else 16.dp)), contentAlignment = Alignment.TopStart) {
        WallBox(theme, bg, Modifier.matchParentSize())
        Column(Modifier.fillMaxWidth().padding(if (small) 6.dp else 12.dp), verticalArrangement = Arrangement.spacedBy(if (small) 4.dp else 8.dp)) {
            val fs = if (small) 0.sp else 13.sp
            // Incoming sample bubble, start-aligned on theme.other; when small it becomes a fixed
            // 34×9 dp bar with no padding or text.
            Box(Modifier.align(Alignment.Start).clip(RoundedCornerShape(if (small) 6.dp else 14.dp)).background(theme.other).padding(horizontal = if (small) 0.dp else 12.dp, vertical = if (small) 0.dp else 7.dp).then(if (small) Modifier.size(34.dp, 9.dp) else Modifier)) { if (!small) Text(T("cl_preview_a"), color = theme.otherInk, fontSize = fs) }
            // Outgoing sample bubble, end-aligned on a me1→me2 gradient; when small it is a 28×9
            // dp bar, shorter than the incoming one.
            Box(Modifier.align(Alignment.End).clip(RoundedCornerShape(if (small) 6.dp else 14.dp)).background(Brush.linearGradient(listOf(theme.me1, theme.me2))).padding(horizontal = if (small) 0.dp else 12.dp, vertical = if (small) 0.dp else 7.dp).then(if (small) Modifier.size(28.dp, 9.dp) else Modifier)) { if (!small) Text(T("cl_preview_b"), color = theme.meInk, fontSize = fs) }
        }
    }
}

@Composable
fun ChatLookScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    ChatLook.ver // إعادة رسم فورية عند تغيير الشكل/الحبة/الخلفية
    val cur = ChatLook.theme(ctx)
    val bg = ChatLook.bg(ctx)
    val size = ChatLook.size(ctx)
    // The picker returns null when the user cancels, which is ignored. A decoded image is
    // re-encoded as JPEG at quality 85 and written over the ownBg file before the key is switched
    // to "own". A failed decode only shows an error toast and keeps the previous wallpaper.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { u ->
        if (u != null) {
            val bmp = Media.decode(ctx, u, Media.MAX_SIDE)
            if (bmp != null) { ChatLook.ownBg(ctx).writeBytes(Media.jpeg(bmp, 85)); ChatLook.set(ctx, "cbg", "own"); toast(ctx, T("cl_bg_set")) } else toast(ctx, T("cl_bg_bad"))
        }
    }
    // The kicker names the settings section and the title names this page.
    SubPage(T("settings_app"), "💬 " + T("nav_chats"), onBack) {
        MzCard(Modifier.fillMaxWidth().padding(horizontal = 14.dp)) {
            ChatLookColumnContent(cur, bg, ctx, pick, size)
        }
    }
}

// غلاف صفحة فرعية (عنوان + زر رجوع + محتوى)
@Composable
fun SubPage(kicker: String, title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    val focus = androidx.compose.ui.platform.LocalFocusManager.current
    // A tap on empty page space clears focus, closing the keyboard, without a ripple since
    // indication is null; the content scrolls as a whole.
    Column(Modifier.fillMaxSize().statusBarsPadding().clickable(interactionSource = androidx.compose.runtime.remember { androidx.compose.foundation.interaction.MutableInteractionSource() }, indication = null) { focus.clearFocus() }.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top) {
        Row(Modifier.padding(start = 12.dp, top = 8.dp).clip(RoundedCornerShape(16.dp)).background(Mz.sunken).border(1.dp, Mz.line, RoundedCornerShape(16.dp)).clickable(onClick = onBack).padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null, Modifier.size(18.dp), Mz.text); Spacer(Modifier.width(6.dp)); Text(T("back"), color = Mz.text, fontWeight = FontWeight.SemiBold)
        }
        PageTitle(kicker, title)
        content()
        // Bottom gap so the last card is not flush with the screen edge.
        Spacer(Modifier.height(30.dp))
    }
}

// تشغيل نغمة قصيرة
fun playOnce(ctx: Context, u: Uri): MediaPlayer? = MediaPlayer().let { p -> runCatching {
    // prepare() is synchronous and any exception releases the player and becomes null. The caller
    // owns the returned player and must release it.
    p.apply { setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()); setDataSource(ctx, u); prepare(); start() }
}.onFailure { p.release() }.getOrNull() }

@Composable
fun RingScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Seeded once from RingSet; later edits update this state and the stores through the setters
    // passed to the cards.
    val tone = remember { mutableStateOf(RingSet.tone(ctx)) }; val vol = remember { mutableFloatStateOf(RingSet.vol(ctx)) }; val vib = remember { mutableStateOf(RingSet.vibrate(ctx)) }
    // Holds at most one playing preview; every new preview releases the previous one before
    // replacing it.
    val active = remember { mutableStateOf<MediaPlayer?>(null) }
    // Releases whatever is still playing when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { active.value?.release() } }
    // Stops any running preview first, so only one tone sounds at a time.
    fun test(t: String) { active.value?.release(); active.value = RingSet.play(ctx, t, false) }
    // The chosen audio is copied into RingSet's custom file by Tones.copyIn, which replaces it only
    // when the copy is complete; only then is the "custom" tone selected. A failed copy says so.
    val custom = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u ->
        if (u != null) { if (Tones.copyIn(ctx, u, RingSet.custom(ctx))) { RingSet.set(ctx, "ring_tone", "custom"); tone.value = "custom"; toast(ctx, T("rt_custom_saved")) } else toast(ctx, I18n.err("generic")) }
    }
    SubPage(T("settings_app"), "🔔 " + T("ring_title"), onBack) {
        MzCard(Modifier.fillMaxWidth().padding(horizontal = 14.dp)) {
            // The states are passed down, so the card both shows and changes the values
            // held here.
            RingScreenContent(ctx, tone, vol, vib, ::test, custom)
        }
        // صوت نغمة الرسائل + أذان المواقيت
        var mt by remember { mutableStateOf(Tones.msgTone(ctx)) }
        // Tones.copyIn must succeed before the message tone switches to "custom"; the saved copy
        // is then played once as confirmation and takes over the shared slot.
        val msgPick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u ->
            if (u != null && Tones.copyIn(ctx, u, Tones.msgFile(ctx))) { Tones.set(ctx, "msg_tone", "custom"); mt = "custom"; toast(ctx, "✓ " + T("nt_saved")); playOnce(ctx, Uri.fromFile(Tones.msgFile(ctx)))?.let { active.value?.release(); active.value = it } }
        }
        Spacer(Modifier.height(10.dp))
        MzCard(Modifier.fillMaxWidth().padding(horizontal = 14.dp)) {
            ringMsgCard(ctx, msgPick, mt, { mt = it })
        }
        var ad by remember { mutableStateOf(Tones.adhan(ctx)) }
        // Adhan.schedule runs after the new key is stored, so the schedule is built from the
        // updated choice.
        fun setAdhan(k: String) { ad = k; Tones.set(ctx, "adhan", k); Adhan.schedule(ctx) }
        // A picked adhan is stored under the key "file", unlike the message tone's "custom".
        val adPick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u ->
            if (u != null && Tones.copyIn(ctx, u, Tones.adhanFile(ctx))) { setAdhan("file"); toast(ctx, "✓ " + T("nt_saved")); playOnce(ctx, Uri.fromFile(Tones.adhanFile(ctx)))?.let { active.value?.release(); active.value = it } }
        }
        Spacer(Modifier.height(10.dp))
        MzCard(Modifier.fillMaxWidth().padding(horizontal = 14.dp)) {
            // active is passed down, so adhan previews share the same single playback slot.
            ringAdhanCard(ctx, adPick, ::setAdhan, ad, active)
        }
    }
}

/** نغمة الرسائل — افتراضي، النغمات المرفقة أو ملف خاص؛ كل اختيار يُحفظ ويُسمَع مرة. */
@Composable
private fun ringMsgCard(ctx: Context, pick: ManagedActivityResultLauncher<String, Uri?>, tone: String, setTone: (String) -> Unit) {
    Column(Modifier.padding(12.dp)) {
        Text("💬 " + T("nt_title"), color = Mz.text, fontWeight = FontWeight.Bold)
        FlowRow(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (t in listOf("default") + RingSet.TONES + "custom") Pill(if (t == "default") T("nt_default") else T("rt_$t"), t == tone) {
                // "custom" needs a picked file first; the picker then stores and selects it.
                if (t == "custom" && !Tones.msgFile(ctx).exists()) { pick.launch("audio/*"); return@Pill }
                Tones.set(ctx, "msg_tone", t); setTone(t)
                val u = when (t) { "default" -> Settings.System.DEFAULT_NOTIFICATION_URI; "custom" -> Uri.fromFile(Tones.msgFile(ctx)); else -> Tones.rawTone(ctx, t) }
                u?.let { playOnce(ctx, it) }?.setOnCompletionListener { it.release() }
            }
            Pill("📁 " + T("rt_choose"), false) { pick.launch("audio/*") }
        }
    }
}

/** الأذان — إيقاف، الأذان المرفق أو ملف خاص؛ المعاينة في خانة التشغيل المشتركة. */
@Composable
private fun ringAdhanCard(ctx: Context, pick: ManagedActivityResultLauncher<String, Uri?>, setAdhan: (String) -> Unit, ad: String, active: MutableState<MediaPlayer?>) {
    Column(Modifier.padding(12.dp)) {
        Text("🕌 " + T("ad_title"), color = Mz.text, fontWeight = FontWeight.Bold)
        FlowRow(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (k in listOf("off", "adhan", "file")) Pill(T("ad_$k"), k == ad) {
                // "file" needs a picked file first, like the message tone's "custom".
                if (k == "file" && !Tones.adhanFile(ctx).exists()) { pick.launch("audio/*"); return@Pill }
                setAdhan(k)
                active.value?.release()
                active.value = (if (k == "file") Uri.fromFile(Tones.adhanFile(ctx)) else Tones.rawTone(ctx, k))?.let { playOnce(ctx, it) }
            }
            Pill("📁 " + T("rt_choose"), false) { pick.launch("audio/*") }
        }
    }
}
