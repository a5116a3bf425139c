/*
 * Draws a two-segment toggle between chats and requests inside a lazy-list item. The selection
 * lives in the caller's requests flag, which each segment sets on click. The requests label shows
 * a count that is taken from the chats state each time this item recomposes.
 */
package com.mireto.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.mireto.app.data.Chat

@Composable
internal fun LazyItemScope.ChatListTabsItem(chats: State<List<Chat>>, requests: MutableState<Boolean>) {
                // Chats / Requests segmented toggle
                val requestCount = chats.value.count { it.request }
                // The padding after clip and background insets the segments 3dp inside the
                // rounded, tinted track.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 4.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Mz.sunken.copy(alpha = 0.6f))
                        .padding(3.dp)
                ) {
                    // This segment shows as selected whenever requests is false.
                    Seg(T("nav_chats"), !requests.value, Modifier.weight(1f)) { requests.value = false }
                    // With 3 chats marked as requests, this label is the tab text plus " (3)".
                    // With 0 requests, no suffix is added.
                    Seg(
                        T("tab_requests") + if (requestCount > 0) " ($requestCount)" else "",
                        requests.value, Modifier.weight(1f)
                    ) { requests.value = true }
                }
}
