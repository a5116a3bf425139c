package com.mireto.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer

/**
 * Draws the trim strip. Start, end and playhead fractions map onto the width between the two
 * handle gutters.
 */
@Composable
@Suppress("LongParameterList")
internal fun VideoTrimmerContent(
    stripWidth: MutableIntState,
    player: ExoPlayer,
    minLen: Float,
    frames: MutableState<List<Bitmap>>,
    startFraction: MutableFloatState,
    endFraction: MutableFloatState,
    position: MutableFloatState,
    durationMs: MutableState<Long>,
    startMs: Long,
    endMs: Long,
) {
    val density = LocalDensity.current
    // The same width pads the frame strip and the time labels, so frames and labels line up with
    // the 0..1 range.
    val handleW = 18.dp
    val handlePx = with(density) { handleW.toPx() }

    // The reported width drives range, so every size change repositions all overlays.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(60.dp)
                .onSizeChanged { stripWidth.intValue = it.width },
        contentAlignment = Alignment.TopStart,
    ) {
        // Frame strip
        Row(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = handleW)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF1B2440)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the strip evenly among the frames. An empty list shows only the
            // background.
            frames.value.forEach { bmp ->
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = null,
                    modifier =
                        Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    contentScale = ContentScale.Crop,
                )
            }
        }

        // The drag handlers capture range, and their pointerInput keys include stripWidth and
        // durationMs. A resize therefore restarts them with the new value.
        val w = stripWidth.intValue.toFloat()
        // Usable width between the gutters. Before the first size report stripWidth is 0, so the
        // value is held at 1 to keep it positive. Example: width 360px and handles of 36px (18dp
        // at density 2) give 360 - 72 = 288, so fraction 0.5 sits at 36 + 144 = 180px.
        val range = (w - 2 * handlePx).coerceAtLeast(1f)
        val s = startFraction.floatValue
        val e = endFraction.floatValue
        // The start handle is drawn just left of startPx and the end handle just right of endPx. A
        // selection of equal fractions still leaves both handles visible.
        val startPx = handlePx + s * range
        val endPx = handlePx + e * range

        // Dimmed regions outside selection
        Box(
            Modifier
                .offset { IntOffset(handlePx.toInt(), 0) }
                .width(with(density) { (startPx - handlePx).coerceAtLeast(0f).toDp() })
                .fillMaxHeight()
                .background(Color(0xAA000000)),
        )
        // This dims from endPx to the right gutter. It collapses to zero width when the end
        // fraction is at 1.
        Box(
            Modifier
                .offset { IntOffset(endPx.toInt(), 0) }
                .width(with(density) { (w - handlePx - endPx).coerceAtLeast(0f).toDp() })
                .fillMaxHeight()
                .background(Color(0xAA000000)),
        )

        // Selection outline
        Box(
            Modifier
                .offset { IntOffset(startPx.toInt(), 0) }
                .width(with(density) { (endPx - startPx).coerceAtLeast(1f).toDp() })
                .fillMaxHeight()
                .border(3.dp, Mz.gold, RoundedCornerShape(4.dp)),
        )

        // Position indicator
        Box(
            Modifier
                .offset { IntOffset((handlePx + position.floatValue * range).toInt(), 0) }
                .width(2.dp)
                .fillMaxHeight()
                .background(Color.White),
        )

        // Start handle
        Box(
            Modifier
                .offset { IntOffset((startPx - handlePx).toInt(), 0) }
                .width(handleW)
                .fillMaxHeight()
                .clip(RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp))
                .background(Mz.gold)
                .pointerInput(
                    stripWidth.intValue,
                    durationMs.value,
                    startHandleDrag(player, startFraction, durationMs, range, minLen, endFraction),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .width(3.dp)
                    .height(20.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Mz.onGold),
            )
        }

        // End handle
        Box(
            Modifier
                .offset { IntOffset(endPx.toInt(), 0) }
                .width(handleW)
                .fillMaxHeight()
                .clip(RoundedCornerShape(topEnd = 8.dp, bottomEnd = 8.dp))
                .background(Mz.gold)
                .pointerInput(
                    stripWidth.intValue,
                    durationMs.value,
                    endHandleDrag(player, startFraction, durationMs, range, minLen, endFraction),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .width(3.dp)
                    .height(20.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Mz.onGold),
            )
        }
    }

    // Time labels below strip
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = handleW, end = handleW, top = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The labels show startMs and endMs as passed in, not values derived from the fractions
        // here.
        Text(
            text = formatTime(startMs),
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 12.sp,
        )
        Text(
            text = formatTime(endMs),
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 12.sp,
        )
    }
}
