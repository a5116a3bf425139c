/*
 * Loads emoji groups (icon plus emoji list), a big-emoji list and stickers from the bundled
 * emoji.json into lists that only this object can set. It also converts emoji to and from
 * "e_"-prefixed ids made of hex code points. The lists stay empty until load has run.
 */
package com.mireto.app.ui

import android.content.Context
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

/** Emoji ve çıkartma verileri; APK'ya gömülü emoji.json'dan yüklenir. */
object EmojiData {
    var groups: List<Pair<String, List<String>>> = emptyList(); private set   // (ikon, emojiler)
    var big: List<String> = emptyList(); private set
    var stickers: List<Sticker> = emptyList(); private set
    private var loaded = false

    fun load(c: Context) {
        if (loaded) return
        // A missing key, bad JSON or an unparsable colour stops parsing without an error. Fields
        // assigned before the failure keep their new values, and the rest stay empty.
        runCatching {
            val j = JSONObject(c.assets.open("emoji.json").bufferedReader().use { it.readText() })
            val arr = j.getJSONArray("emoji")
            groups = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i); val le = o.getJSONArray("list")
                o.optString("i") to (0 until le.length()).map { le.getString(it) }
            }
            val ba = j.getJSONArray("big"); big = (0 until ba.length()).map { ba.getString(it) }
            val sa = j.getJSONArray("stickers")
            stickers = (0 until sa.length()).map { i ->
                val s = sa.getJSONArray(i); val emoO = s.getJSONObject(2)
                val emo = mutableMapOf<String, String>()
                emoO.keys().forEach { k -> emo[k] = emoO.getString(k) }
                Sticker(s.getString(0), s.getString(1), emo, Color(android.graphics.Color.parseColor(s.getString(3))))
            }
        }
        // This flag is set even after a failed parse, so a broken file is never read again.
        loaded = true
    }

    /** "😂" -> "e_1f602" */
    fun emoId(e: String) = e.codePoints().toArray().joinToString("_") { java.lang.Integer.toHexString(it) }.let { "e_$it" }
    /**
     * Reverses emoId, so "e_1f602" gives "😂". Any segment that is not hex, or is not a valid code
     * point, makes the whole result an empty string.
     */
    fun emoFromId(id: String) = runCatching {
        id.removePrefix("e_").split("_").map { Character.toChars(Integer.parseInt(it, 16)).concatToString() }.joinToString("")
    }.getOrDefault("")
}
