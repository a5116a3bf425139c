/*
 * Renders a lazy-list item that hands the bell callback to GreetingCard.
 */
package com.mireto.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ChatListBellItem(onBell: () -> Unit) {
	GreetingCard(onBell)
}
