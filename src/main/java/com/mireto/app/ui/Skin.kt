package com.mireto.app.ui

import android.content.Context
import androidx.compose.ui.graphics.Color

/**
 * Farb-Skins (vierteilig): Nacht (Standard) · Smaragd · Royal · Sunrise.
 * Sunrise ist der Tageslicht-Skin (hell + weiß).
 */
object Skin {
    val ids = listOf("night", "emerald", "royal", "sunrise")

    /**
     * Falls back to "night" when nothing is stored; any unknown stored id also renders as night
     * through apply's else branch.
     */
    fun get(ctx: Context): String =
        ctx.getSharedPreferences("mz_ui", Context.MODE_PRIVATE).getString("skin", "night") ?: "night"

    fun set(ctx: Context, id: String) {
        // The preference write is asynchronous, so the palette is applied at once.
        ctx.getSharedPreferences("mz_ui", Context.MODE_PRIVATE).edit().putString("skin", id).apply()
        apply(id)
    }

    /** bg, card, sunken, line, text, muted, accent, gold, goldSoft, danger, onGold, theirs, theirsBubble, light */
    fun apply(id: String) {
        // Reihenfolge: bg, card, sunken, line, text, muted, accent, gold, goldSoft, danger, onGold
        val p: List<Long> = when (id) {
            "emerald" -> listOf(
                0xFF0B1F1B, 0xFF11302A, 0xFF0D2722, 0xFF23483F, 0xFFEAF4F0,
                0xFF9DBAB0, 0xFF8FB2FF, 0xFFE9C46A, 0xFF3B3119, 0xFFFF8A7F, 0xFF0B1F1B
            )
            "royal" -> listOf(
                0xFF190F2E, 0xFF24173F, 0xFF1D1236, 0xFF3D2C61, 0xFFF3ECFD,
                0xFFB8A9D4, 0xFF8FB6FF, 0xFFF6C76A, 0xFF3F3019, 0xFFFF8B85, 0xFF190F2E
            )
            // Sunrise — Tageslicht: weiß / creme / warm-beige mit weichem Gold
            "sunrise" -> listOf(
                0xFFFDF1E4, 0xFFFFFAF4, 0xFFF6E5D3, 0xFFEAD2BB, 0xFF2B1712,
                0xFF7A5D50, 0xFF1F55B3, 0xFFC2600F, 0xFFFDE6CC, 0xFFC0281D, 0xFFFFFFFF
            )
            else -> listOf( // night
                0xFF0A1226, 0xFF121C36, 0xFF0E1730, 0xFF283658, 0xFFE9EEFB,
                0xFF9EABC9, 0xFF7FB0FF, 0xFFFFB547, 0xFF3D2C12, 0xFFFF8277, 0xFF0A1226
            )
        }
        // Indices follow the order comment above; a palette list shorter than eleven entries
        // throws here.
        Mz.bg = c(p[0]); Mz.card = c(p[1]); Mz.sunken = c(p[2])
        Mz.line = c(p[3]); Mz.text = c(p[4]); Mz.muted = c(p[5])
        Mz.accent = c(p[6]); Mz.gold = c(p[7]); Mz.goldSoft = c(p[8])
        Mz.danger = c(p[9]); Mz.onGold = c(p[10])
        // Sits halfway between card and sunken; sunrise uses plain white instead.
        Mz.theirs = if (id == "sunrise") c(0xFFFFFFFF) else lerp(c(p[1]), c(p[2]), 0.5f)
        // Starts at sunken and moves 40% toward card.
        Mz.theirsBubble = if (id == "sunrise") c(0xFFFFFFFF) else lerp(c(p[2]), c(p[1]), 0.4f)
        Mz.light = (id == "sunrise")
    }
    private fun c(v: Long) = Color(v)
    private fun lerp(a: Color, b: Color, t: Float) = androidx.compose.ui.graphics.lerp(a, b, t)
}
