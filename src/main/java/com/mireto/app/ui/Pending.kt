package com.mireto.app.ui

import androidx.compose.runtime.Composable

// TEMPORARY, for the build only: the screens Root opens whose files are still being joined (issues
// 8-15). Each line goes when its real screen lands; then this file goes.

