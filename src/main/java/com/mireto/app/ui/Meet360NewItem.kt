package com.mireto.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun meet360NewItem(
    all: MutableState<Boolean>,
    r: MutableIntState,
    creating: MutableState<Boolean>,
): LazyListScope.() -> Unit = {
    item {
        // With all set, shows meet_none_all; otherwise meet_none with {r} replaced by r, e.g. 5.
        EmptyBox(
            if (all.value) T("meet_none_all") else T("meet_none").replace("{r}", "${r.intValue}"),
            "＋ ${T("meet_new")}"
        ) { creating.value = true }
    }
}
