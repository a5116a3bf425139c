package com.mireto.app.ui

import androidx.compose.foundation.lazy.LazyListScope

/**
 * One item with a prompt box whose button runs useLoc.
 */
internal fun meet360LocationItem(useLoc: () -> Unit): LazyListScope.() -> Unit = {
    item { EmptyBox("📍 ${T("meet_need_loc")}", T("meet_loc_use"), useLoc) }
}
