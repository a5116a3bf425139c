/*
 * Returns a lazy-list block that, once applied to a LazyListScope, adds a single CardRow item
 * built from the pair.
 */
package com.mireto.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import org.json.JSONObject

internal fun meet360ThirdCardRow(
    pair: List<JSONObject>,
    cardMax: Dp,
    act: (JSONObject, String) -> Unit,
    onOpenChat: (String) -> Unit,
    reportId: MutableState<String?>,
): LazyListScope.() -> Unit = {
    item { CardRow(pair, cardMax, act, onOpenChat, { reportId.value = it }) }
}
