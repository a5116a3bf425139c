/*
 * A sticker with an emoji, a color and per-language labels.
 */
package com.mireto.app.ui

import androidx.compose.ui.graphics.Color

data class Sticker(val id: String, val emoji: String, val labels: Map<String, String>, val color: Color) {
    /**
     * Tries the current language first, then German, else empty.
     */
    val label: String get() = labels[I18n.lang] ?: labels["de"] ?: ""
}
