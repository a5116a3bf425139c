package com.mireto.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Returns a list builder that adds one pill per (category key, emoji) pair.
 */
internal fun meet360CatItems(
    items: List<Pair<String, String>>,
    prefs: SharedPreferences,
    catState: MutableState<String>,
): LazyListScope.() -> Unit = {
  items(items) { (cat, em) ->
    val label = "$em ${T("mc_$cat")}"
    val sel = catState.value == cat
    // Keyed on cat and prefs, so each pill keeps one click handler across recompositions.
    val click = remember(cat, prefs) { meet360CatClick(cat, prefs, catState) }
    CatPill(label, sel, click)
  }
}
