/*
 * Draws one greeting line as 12sp single-line text that scrolls as a marquee when it overflows. It
 * is gold when cur's first value is "pray" and muted otherwise. After each layout it writes the
 * text's width to the shared lineW state.
 */
package com.mireto.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.basicMarquee
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Animasyonlu içerikte tek satır kayan metin; ölçülen satır genişliğini lineW'ye yazar.
internal class GreetingLineContent(private val cur: Pair<String, String>, private val lineW: MutableIntState) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, line: String) {
        // The layout callback is remembered, so recomposition reuses one lambda. lineW receives
        // the width in pixels.
        Text(
            line,
            modifier = Modifier.basicMarquee(iterations = 2, initialDelayMillis = 1000, velocity = 40.dp), // 1 sn duraksa, sonra yürü (2 tur)
            color = if (cur.first == "pray") Mz.gold else Mz.muted,
            fontSize = 12.sp,
            maxLines = 1,
            onTextLayout = remember<(TextLayoutResult) -> Unit> { { lineW.intValue = it.size.width } },
        )
    }
}
