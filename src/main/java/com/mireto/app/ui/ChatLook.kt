package com.mireto.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import com.mireto.app.R
import java.io.File

/**
 * Personnalisation du chat : (1) thèmes de bulles (fond + bulles + encre),
 * (2) fond, (3) taille de texte + densité.
 * Persisté dans SharedPreferences ; ver déclenche la recompo.
 */
object ChatLook {
    /**
     * The list order is load-bearing: theme() falls back to index 11, which must stay "midnight".
     * Lazy, so the Mz colours are read on first access rather than at object init.
     */
    val THEMES by lazy {
        val card = Mz.card
        listOf(
            ChatTheme("classic", mix(Mz.gold, Color.White, .92f), mix(Mz.gold, Mz.green, .7f), c(0xFF0C1A16), mix(card, Mz.sunken, .6f), Mz.accent.copy(.14f), Mz.gold.copy(alpha = .10f)),
            ChatTheme("aurora", c(0xFF7C5CFF), c(0xFF4F8CFF), Color.White, mix(c(0xFF2A2350), card, .45f), c(0x387C5CFF), c(0x2920C997)),
            ChatTheme("ocean", c(0xFF0A84FF), c(0xFF00B3C7), Color.White, mix(c(0xFF0D2F4F), card, .5f), c(0x38008CFF), c(0x2400D2C8)),
            ChatTheme("sunset", c(0xFFFF7A45), c(0xFFFF4D8D), Color.White, mix(c(0xFF4A2420), card, .45f), c(0x38FF7846), c(0x24FF508C)),
            ChatTheme("rose", c(0xFFE85D9B), c(0xFFB26CF0), Color.White, mix(c(0xFF3F2038), card, .45f), c(0x2EFF69B4), c(0x24BE78FF)),
            ChatTheme("emerald", c(0xFF0F9D74), c(0xFF22C58B), Color.White, mix(c(0xFF0F3A2C), card, .55f), c(0x3D10B981), c(0x1AFACC15)),
            ChatTheme("gold", c(0xFFC9982A), c(0xFFE7C35A), c(0xFF1A1405), mix(c(0xFF3D3214), card, .55f), c(0x38EAB308), c(0x29B47814)),
            ChatTheme("lava", c(0xFFD92D2D), c(0xFFF26A1B), Color.White, mix(c(0xFF47191A), card, .5f), c(0x38EF4444), c(0x24F97316)),
            ChatTheme("violet", c(0xFF8B3FE0), c(0xFFC04BD6), Color.White, mix(c(0xFF2F1A4D), card, .5f), c(0x3DA855F7), c(0x1FEC4899)),
            ChatTheme("ice", c(0xFF2A9FD0), c(0xFF5FD0E6), c(0xFF04212C), mix(c(0xFF15384A), card, .5f), c(0x387DD3FC), c(0x1FA5F3FC)),
            ChatTheme("paper", c(0xFF2F7D62), c(0xFF3B9A74), Color.White, Color.White, c(0xEBFFF8E6), c(0xE6F0E6D2), otherInk = c(0xFF1D2A26)),
            ChatTheme("midnight", c(0xFF3A4BD8), c(0xFF6A3AD8), Color.White, c(0xFF161C30), c(0x245064FF), c(0x4D000000)),
            ChatTheme("black", c(0xFF2B2F36), c(0xFF3A404A), Color.White, c(0xFF0E0F12), c(0x08FFFFFF), c(0x99000000)),
        )
    }

    /**
     * Preference reads are not observable by Compose; composables read ver so that any set() call
     * recomposes them.
     */
    var ver by mutableIntStateOf(0)
        private set
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("mz_ui", Context.MODE_PRIVATE)

    fun theme(ctx: Context): ChatTheme {
        val id = prefs(ctx).getString("ctheme", "midnight")
        // An unknown or null stored id falls back to index 11, "midnight", which is the same as
        // the default id.
        return THEMES.firstOrNull { it.id == id } ?: THEMES[11]
    }
    /**
     * A stored "none" is reported as "plain", so callers only ever see "plain" for no background.
     * Missing or null gives "doodle".
     */
    fun bg(ctx: Context): String { val b = prefs(ctx).getString("cbg", "doodle") ?: "doodle"; return if (b == "none") "plain" else b }
    fun size(ctx: Context): String = prefs(ctx).getString("csize", "s") ?: "s"
    /**
     * Any other value, including "m" and unexpected strings, gets 15.5. The default "s" gives 14.
     */
    fun fontSp(ctx: Context): Float = when (size(ctx)) { "xs" -> 12.5f; "s" -> 14f; "l" -> 17.5f; else -> 15.5f }
    /** densité d'affichage (« compact » par défaut). */
    fun rows(ctx: Context): String = prefs(ctx).getString("crows", "compact") ?: "compact"
    /** photo perso du chat (facultative). */
    fun ownBg(ctx: Context): File = File(ctx.filesDir, "chat_bg.jpg")

    /**
     * apply() writes to disk asynchronously, but later reads in this process already see v. The
     * bump comes after the edit so recomposition reads the new value.
     */
    fun set(ctx: Context, k: String, v: String) { prefs(ctx).edit().putString(k, v).apply(); ver++ }
}

/**
 * Keys of the selectable wallpapers; "plain" has no drawable in wallRes, so it shows only the
 * theme gradient, while "own" is not listed here and is handled separately by WallBox.
 */
val WALLS = listOf("doodle", "geo", "plain", "night", "dunes", "mountains", "bokeh", "sand", "sea")

/**
 * Passes a packed Long straight to Compose's Color(Long), so the value must carry its alpha in the
 * top byte.
 */
internal fun c(hex: Long): Color = Color(hex)
/**
 * Blends channel by channel with weight pa on a, e.g. pa = 0.25, a.red = 1, b.red = 0 gives 0.25;
 * alpha is not carried over, so the result is always opaque.
 */
internal fun mix(a: Color, b: Color, pa: Float): Color = Color(a.red * pa + b.red * (1 - pa), a.green * pa + b.green * (1 - pa), a.blue * pa + b.blue * (1 - pa))

// الخلفيات المدمجة → R.drawable
private fun wallRes(k: String): Int? = when (k) {
    "doodle" -> R.drawable.chat_doodle
    "geo" -> R.drawable.chat_geo
    "night" -> R.drawable.chat_night
    "dunes" -> R.drawable.chat_dunes
    "mountains" -> R.drawable.chat_mountains
    "bokeh" -> R.drawable.chat_bokeh
    "sand" -> R.drawable.chat_sand
    "sea" -> R.drawable.chat_sea
    else -> null
}
/**
 * Pattern wallpapers are tinted as a faint overlay on the gradient instead of being drawn as full
 * images.
 */
private fun isPattern(k: String) = k == "doodle" || k == "geo"

// خلفية المحادثة (مشتركة مع المعاينة)
@Composable
fun ChatWallpaper(ctx: Context) {
    ChatLook.ver // يُعيد رسم المحادثة فوراً عند تغيير الشكل/الحبة
    // Same renderer as the settings preview, so the chat matches what the user picked.
    WallBox(ChatLook.theme(ctx), ChatLook.bg(ctx), Modifier.fillMaxSize())
}

/**
 * Draws a wallpaper key over the theme's top-to-bottom gradient; an unknown key, or "own" with no
 * saved file, leaves only the gradient.
 */
@Composable
fun WallBox(t: ChatTheme, bg: String, modifier: Modifier) {
    val ctx = LocalContext.current
    Box(modifier.background(Brush.verticalGradient(listOf(t.wallTop, t.wallBottom))), contentAlignment = Alignment.TopStart) {
        val res = wallRes(bg)
        // ColorFilter.tint replaces the drawable's colours with one colour chosen by t.light, so
        // only the pattern's shape shows over the gradient.
        if (res != null && isPattern(bg)) Image(painterResource(res), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, colorFilter = ColorFilter.tint(Color(if (t.light) 0x1A3B2A10 else 0x1FFFFFFF)))
        else if (res != null) { Image(painterResource(res), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop); Box(Modifier.fillMaxSize().background(Color(0x26000000))) } // تعتيم خفيف لإبراز الفقاعات
        else if (bg == "own") {
            // The user's image is stored in this single file, written by the picker in
            // ChatLookScreen before "cbg" is set to "own".
            val f = ChatLook.ownBg(ctx)
            // مفتاح ver فقط حتى لا يُعاد فك الصورة في كل تركيب
            val bmp = remember(ChatLook.ver) { if (f.exists()) BitmapFactory.decodeFile(f.absolutePath) else null }
            // A failed decode yields null and draws nothing, leaving the gradient visible.
            bmp?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        }
    }
}
