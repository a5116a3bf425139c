package com.mireto.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/** Horizontal scrolling with a scroll state remembered at the composition site. */
fun Modifier.horizontalScrollSafe(): Modifier = composed {
    // composed lets the composable rememberScrollState call run inside a plain Modifier extension.
    Modifier.horizontalScroll(rememberScrollState())
}
