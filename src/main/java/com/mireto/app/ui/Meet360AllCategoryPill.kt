/*
 * Shows the all-categories pill in a lazy list item, selected whenever the category state is
 * empty.
 */
package com.mireto.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** `All` category pill; clears `cat` and the stored category. */
internal class Meet360AllCategoryPill(
    private val prefs: SharedPreferences,
    private val catState: MutableState<String>,
) {

    @Composable
    fun LazyItemScope.invoke() {
                        CatPill(T("all"), selected = catState.value.isEmpty()) {
                            // An empty string means no category, so both the state and the saved
                            // "cat" preference are cleared; apply() saves in the background.
                            catState.value = ""; prefs.edit().putString("cat", "").apply()
                        }
                    
    }
}
