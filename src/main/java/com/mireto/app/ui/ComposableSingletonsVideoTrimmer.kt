package com.mireto.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsVideoTrimmer {
    /**
     * Matches lambda2 in ComposableSingletonsStories, a white close icon at 26dp, but is held in
     * its own object.
     */
    val lambda1: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(26.dp), tint = Color.White)
    }
}
