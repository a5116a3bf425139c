/*
 * Holds the UI palette as Compose snapshot state, so assigning a new color recomposes every
 * composable that reads it. The entries declared as plain vals are fixed and cannot change at
 * runtime.
 */
package com.mireto.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

// الألوان كحالة قابلة للتغيير.
object Mz {
    var bg        by mutableStateOf(Color(0xFF0A1226))
    var card      by mutableStateOf(Color(0xFF121C36))
    var sunken    by mutableStateOf(Color(0xFF0E1730))
    var line      by mutableStateOf(Color(0xFF283658))
    var text      by mutableStateOf(Color(0xFFE9EEFB))
    var muted     by mutableStateOf(Color(0xFF9EABC9))
    var accent    by mutableStateOf(Color(0xFF7FB0FF))
    var gold      by mutableStateOf(Color(0xFFFFB547))
    var goldSoft  by mutableStateOf(Color(0xFF3D2C12))
    /**
     * green, mineA, mineB and display are plain vals, so changing the theme cannot alter them.
     */
    val green     = Color(0xFF67D59C)
    var danger    by mutableStateOf(Color(0xFFFF8277))
    var onGold    by mutableStateOf(Color(0xFF0A1226))
    val mineA     = Color(0xFF45D38F)
    val mineB     = Color(0xFF1FA463)
    var theirs    by mutableStateOf(Color(0xFF141F3D))
    var theirsBubble by mutableStateOf(Color(0xFF111A33))
    /**
     * mine copies mineB once, when the object is initialized.
     */
    val mine      = mineB
    /** Secondary ink for icons beside text. */
    val ink2: Color get() = muted
    val display   = FontFamily.Serif
    /**
     * Setting light does not change any color in this object by itself.
     */
    var light     by mutableStateOf(false)
}
