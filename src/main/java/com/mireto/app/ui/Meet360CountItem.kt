package com.mireto.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal fun meet360CountItem(r: MutableIntState): LazyListScope.() -> Unit = {
    item {
        // Same meet_none text as the empty box; reading r.intValue here refreshes the line
        // whenever r changes.
        Text(
            T("meet_none").replace("{r}", "${r.intValue}"),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            color = Mz.muted,
            fontSize = 13.sp,
        )
    }
}
