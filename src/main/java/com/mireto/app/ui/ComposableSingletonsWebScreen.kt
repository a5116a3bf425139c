package com.mireto.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsWebScreen {
    /**
     * Both lambdas are identical; the auto-mirrored arrow flips to point right in right-to-left
     * layouts.
     */
    val lambda1: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = T("back"), tint = Mz.Text)
    }

    val lambda2: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = T("back"), tint = Mz.Text)
    }
}
