package com.mireto.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject
import java.util.Locale

/**
 * App-weite Übersetzungen. Die Texte kommen aus der Datei `strings.json` in den Assets.
 *
 * 3 Sprachen: DE (Standard), AR und EN. Gelesen wird die Sprache aus den App-Einstellungen
 * (`mz_ui/lang`), sonst von der Geräte-Sprache (DE/AR), sonst EN. Fehlende Schlüssel fallen auf Deutsch
 * zurück, zuletzt auf den Schlüssel selbst. `err()` übersetzt Fehlercodes.
 */
object I18n {
    /**
     * Filled once by init() and left unchanged when the asset cannot be read; an empty map means
     * t() falls through to EXTRA and then to the key itself.
     */
    private var dicts: Map<String, Map<String, String>> = emptyMap()
    /**
     * Set in init(); calling set() before init() throws because prefs is still uninitialized.
     */
    private lateinit var prefs: SharedPreferences

    // Sprache als Compose-State: ein Umschalten in den Einstellungen baut die Oberfläche sofort neu.
    private val langState = mutableStateOf("de")
    var lang: String
        get() = langState.value
        /**
         * Only init() and set() change the language, and every change goes through the Compose
         * state.
         */
        private set(v) { langState.value = v }
    /**
     * Reads the state too, so layout direction follows a language switch.
     */
    val rtl: Boolean get() = lang == "ar"

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("mz_ui", Context.MODE_PRIVATE)
        // A missing asset or bad JSON skips the assignment, so dicts is never half filled.
        try {
            val text = ctx.assets.open("strings.json").bufferedReader().use { it.readText() }
            val root = JSONObject(text)
            // Only these three top-level codes are read; a missing code object becomes an empty
            // map.
            dicts = listOf("de", "ar", "en").associateWith { code ->
                val obj = root.optJSONObject(code) ?: JSONObject()
                // optString also turns number or boolean values into their text.
                obj.keys().asSequence().associateWith { key -> obj.optString(key) }
            }
        } catch (e: Throwable) { /* ohne Datei bleiben nur die eingebauten Texte */ }
        // Gespeicherte Wahl hat Vorrang, sonst folgt die Sprache des Telefons (DE/AR), sonst EN.
        val device = Locale.getDefault().language
        // Compares only the language part, so "de_AT" counts as German. A saved value from set()
        // is always one of the three codes.
        lang = prefs.getString("lang", null) ?: when (device) { "de" -> "de"; "ar" -> "ar"; else -> "en" }
    }

    /** Sprache umschalten und für den nächsten Start merken. */
    fun set(l: String) {
        // An unknown code becomes German, not the device language, and that normalized value is
        // what gets saved.
        lang = if (l in listOf("de", "ar", "en")) l else "de"
        prefs.edit().putString("lang", lang).apply()
    }

    /**
     * Lookup order: active strings.json, active EXTRA, German strings.json, German EXTRA, then the
     * key. Example: with lang "en" and a key found only in German, the German text is shown.
     */
    fun t(k: String): String = dicts[lang]?.get(k) ?: EXTRA[lang]?.get(k) ?: dicts["de"]?.get(k) ?: EXTRA["de"]?.get(k) ?: k

    /** Fehlertext für einen Fehlercode. Erst die `e_*`-Texte in der aktiven Sprache, dann auf Deutsch,
     *  sonst ein lokaler Fallback. */
    fun err(code: String): String =
        dicts[lang]?.get("e_$code")
        ?: dicts["de"]?.get("e_$code")
        ?: t(if (code == "network") "n_offline" else "e_generic")

    /** Texte für Schlüssel, die es in der gemeinsamen `strings.json` nicht gibt: reine
     *  App-Oberflächen-Texte (z. B. die Namen der Klingelton-Töne). */
    private val EXTRA: Map<String, Map<String, String>> = mapOf(
        "de" to mapOf(
            "rt_oud" to "Oud", "rt_darbuka" to "Darbuka", "rt_bells" to "Glocken",
            "rt_harp" to "Harfe", "rt_retro" to "Retro", "rt_sunrise" to "Sonnenaufgang",
            // Look → Chat-Farben (Vorschau + Bildauswahl).
            "cl_bg_doodle" to "Muster", "cl_bg_geo" to "Ornament", "cl_bg_night" to "Nacht",
            "cl_bg_dunes" to "Dünen", "cl_bg_mountains" to "Berge", "cl_bg_bokeh" to "Lichter",
            "cl_bg_plain" to "Nur Farbe",
            "cl_preview_a" to "Hallo! Wie geht's? \uD83D\uDC4B", "cl_preview_b" to "Gut, danke! Und dir?",
            "cl_wallpaper" to "Hintergrund",
            // Oberflächen-Texte, die es in der gemeinsamen strings.json nicht gibt.
            "n_offline" to "Keine Verbindung. Bitte Internet prüfen.",
            "n_connecting" to "Verbinde …", "n_copied" to "Kopiert", "n_for_me" to "Für mich löschen",
            "n_for_all" to "Für alle löschen", "n_type" to "Nachricht schreiben …",
            "n_empty" to "Noch keine Chats", "n_online" to "online", "n_last_seen" to "zuletzt online",
            "n_code_title" to "Code aus der E-Mail", "n_send" to "Senden", "n_retry" to "Nochmal",
            "n_scan" to "QR-Code scannen",
        ),
        "ar" to mapOf(
            "rt_oud" to "عود", "rt_darbuka" to "دربكة", "rt_bells" to "أجراس",
            "rt_harp" to "قيثارة", "rt_retro" to "ريترو", "rt_sunrise" to "شروق",
            // Look → Chat-Farben (Vorschau + Bildauswahl).
            "cl_bg_doodle" to "رسومات", "cl_bg_geo" to "زخرفة", "cl_bg_night" to "ليل",
            "cl_bg_dunes" to "كثبان", "cl_bg_mountains" to "جبال", "cl_bg_bokeh" to "أضواء",
            "cl_bg_plain" to "لون فقط",
            "cl_preview_a" to "مرحباً! كيف حالك؟ \uD83D\uDC4B", "cl_preview_b" to "بخير، شكراً! وأنت؟",
            "cl_wallpaper" to "الخلفية",
            "n_offline" to "لا يوجد اتصال. تحقّق من الإنترنت.", "n_connecting" to "جارٍ الاتصال …",
            "n_copied" to "تم النسخ", "n_for_me" to "حذف لدي", "n_for_all" to "حذف لدى الجميع",
            "n_type" to "اكتب رسالة …", "n_empty" to "لا توجد محادثات بعد",
            "n_online" to "متصل الآن", "n_last_seen" to "آخر ظهور",
            "n_code_title" to "الرمز من البريد", "n_send" to "إرسال", "n_retry" to "إعادة",
            "n_scan" to "مسح رمز QR",
        ),
        "en" to mapOf(
            "rt_oud" to "Oud", "rt_darbuka" to "Darbuka", "rt_bells" to "Bells",
            "rt_harp" to "Harp", "rt_retro" to "Retro", "rt_sunrise" to "Sunrise",
            // Look → chat colours (preview + image picker).
            "cl_bg_doodle" to "Doodles", "cl_bg_geo" to "Ornament", "cl_bg_night" to "Night",
            "cl_bg_dunes" to "Dunes", "cl_bg_mountains" to "Mountains", "cl_bg_bokeh" to "Lights",
            "cl_bg_plain" to "Colour only",
            "cl_preview_a" to "Hi! How are you? \uD83D\uDC4B", "cl_preview_b" to "Good, thanks! And you?",
            "cl_wallpaper" to "Background",
            // Screen texts that are not in the shared strings.json.
            "n_offline" to "No connection. Please check the internet.", "n_connecting" to "Connecting …",
            "n_copied" to "Copied", "n_for_me" to "Delete for me", "n_for_all" to "Delete for everyone",
            "n_type" to "Write a message …", "n_empty" to "No chats yet",
            "n_online" to "online", "n_last_seen" to "last seen",
            "n_code_title" to "Code from the e-mail", "n_send" to "Send", "n_retry" to "Retry",
            "n_scan" to "Scan QR code",
        ),
    )
}

/** Kurz für `I18n.t(k)` (liest den Sprach-State). */
fun T(k: String): String = I18n.t(k)
