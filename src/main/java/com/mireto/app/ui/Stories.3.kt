package com.mireto.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun StoryRing(
    label: String, name: String, photo: String?,
    isLive: Boolean, hasUnseen: Boolean = false, showPlus: Boolean = false, onClick: () -> Unit
) {
    // The gradient highlights the ring only while hasUnseen is true; otherwise both stops share
    // one colour, giving a flat ring.
    val colors = if (hasUnseen) listOf(Mz.gold, Color(0xFFFF8FA8)) else listOf(Mz.line, Mz.line)
    Column(
        modifier = Modifier.width(56.dp).clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box {
            // The 3dp padding on each side of the 50dp ring leaves exactly 44dp, matching the
            // avatar size.
            Box(
                modifier = Modifier.size(50.dp).clip(CircleShape)
                    .border(2.5.dp, Brush.linearGradient(colors), CircleShape).padding(3.dp)
            ) {
                Avatar(name = name, photo = photo, size = 44.dp)
            }
            if (showPlus) {
                // The background-coloured border separates the badge from the ring beneath it.
                Box(modifier = Modifier.align(Alignment.BottomEnd).size(18.dp)
                    .clip(CircleShape).background(Mz.gold).border(2.dp, Mz.bg, CircleShape),
                    contentAlignment = Alignment.Center) {
                    Text("+", color = Mz.onGold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Text(label, fontSize = 10.5.sp, color = Mz.text, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
    }
}

/**
 * Fraction digits are truncated, not rounded, and a single digit is zero-padded, so 3.456 gives
 * whole 3, frac 45, "3.45", and 2.05 gives "2.05".
 */
internal fun Double.fmt2(): String {
    val whole = kotlin.math.floor(this).toLong()
    val frac = ((this - kotlin.math.floor(this)) * 100).toLong()
    return "$whole.${if (frac < 10) "0" else ""}$frac"
}
