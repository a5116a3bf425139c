/*
 * Keeps a device-local list of sticker images, stored as data URI strings in a JSON array under
 * one SharedPreferences key. list reads that array, and add and remove rewrite it through save.
 * fromUri turns a picked device image into a string that add can store.
 */
package com.mireto.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import com.mireto.app.data.Media
import java.io.ByteArrayOutputStream
import org.json.JSONArray

/**
 * حزمة الستيكرات المُضافة من الجهاز (محلياً).
 * تُخزَّن كصور WebP صغيرة كـ data URI في SharedPreferences.
 */
object MyStickers {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("mz_ui", Context.MODE_PRIVATE)

    /**
     * Any failure while parsing the stored value gives an empty list instead of an error.
     */
    fun list(c: Context): List<String> = runCatching {
        val arr = JSONArray(prefs(c).getString("my_stickers", "[]"))
        (0 until arr.length()).map { arr.getString(it) }
    }.getOrDefault(emptyList())

    fun save(c: Context, l: List<String>) {
        // Only the first 40 entries are kept, so when add puts a 41st at the front, the oldest one
        // drops off the end.
        prefs(c).edit().putString("my_stickers", JSONArray(l.take(40)).toString()).apply()
    }

    fun add(c: Context, u: String) {
        val l = list(c)
        // A string already in the list is ignored, and new stickers go first, so index 0 is the
        // newest.
        if (u !in l) save(c, listOf(u) + l)
    }

    fun remove(c: Context, i: Int) {
        val l = list(c).toMutableList()
        // An index outside the list does nothing. The index follows the order that list returns.
        if (i in l.indices) { l.removeAt(i); save(c, l) }
    }

    /** يصنع data:image/webp;base64 صغيراً من صورة جهاز (≈256px). */
    fun fromUri(c: Context, uri: Uri): String? {
        val bmp = Media.decode(c, uri, 256) ?: return null
        // Tries WEBP quality 85, then 70, then 50, and returns the first encoding under 85000
        // characters. If even quality 50 is too large, the result is null.
        for (q in listOf(85, 70, 50)) {
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.WEBP, q, out)
            val u = "data:image/webp;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            if (u.length < 85000) return u
        }
        return null
    }
}
