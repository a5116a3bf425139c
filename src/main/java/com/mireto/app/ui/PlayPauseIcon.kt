package com.mireto.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun PlayPauseIcon(playing: MutableState<Boolean>) {
    // Shows Pause while playing, PlayArrow otherwise. A null description leaves the icon
    // unannounced to accessibility services.
    Icon(
        imageVector = if (playing.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
        contentDescription = null,
        modifier = Modifier.size(28.dp),
        tint = Color.White,
    )
}
