package com.mireto.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsStories {
    /**
     * Same white close icon at two sizes, 24dp here and 26dp below; a null contentDescription
     * leaves it unlabelled for accessibility services.
     */
    val lambda1: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.White)
    }

    val lambda2: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(26.dp), tint = Color.White)
    }
}
