package com.mireto.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import org.json.JSONObject

/**
 * Adds a single list item holding this pair of cards; report taps store CardRow's value in
 * reportId.
 */
internal fun meet360FirstCardRow(
    pair: List<JSONObject>,
    cardMax: Dp,
    act: (JSONObject, String) -> Unit,
    onOpenChat: (String) -> Unit,
    reportId: MutableState<String?>,
): LazyListScope.() -> Unit = {
    item { CardRow(pair, cardMax, act, onOpenChat, { reportId.value = it }) }
}
