package com.mireto.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Thème de bulles du chat : couleurs des bulles, de l'encre et du fond.
 */
data class ChatTheme(
    val id: String,
    val me1: Color, val me2: Color, val meInk: Color,
    val other: Color, val bg1: Color, val bg2: Color,
    val otherInk: Color = Mz.text,
) {
    /** Couleur du mur dérivée du thème. */
    val wallTop get() = if (id == "paper") Color(0xFFF6EFDF) else if (id == "black") Color(0xFF0B0C0F) else mix(me1, Color(0xFF060912), 0.34f)
    /**
     * "paper" and "black" use fixed wall colours. Other themes blend me1 (top) and me2 (bottom)
     * with the same dark colour.
     */
    val wallBottom get() = if (id == "paper") Color(0xFFE9DFC8) else if (id == "black") Color(0xFF15171C) else mix(me2, Color(0xFF060912), 0.16f)
    val light get() = id == "paper"
}
