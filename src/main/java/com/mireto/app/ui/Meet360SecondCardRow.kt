/*
 * Builds a lazy-list block that adds exactly one item, a CardRow for the given pair, when a
 * LazyListScope later applies it.
 */
package com.mireto.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import org.json.JSONObject

internal fun meet360SecondCardRow(
    pair: List<JSONObject>,
    cardMax: Dp,
    act: (JSONObject, String) -> Unit,
    onOpenChat: (String) -> Unit,
    reportId: MutableState<String?>,
): LazyListScope.() -> Unit = {
    item { CardRow(pair, cardMax, act, onOpenChat, { reportId.value = it }) }
}
