package com.mireto.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.ForwardSendLabel(selState: MutableState<Set<String>>) {
    val n = selState.value.size
    // The count is hidden when nothing is selected; three selected gives " (3)".
    val suffix = if (n == 0) "" else " " + "(" + n + ")"
    Text("↪ " + T("send") + suffix)
}
