/*
 * Renders one entry of a list of people as a clickable row with avatar and name. Tapping the row
 * launches createChat in the given scope, which starts a chat with that person and opens it,
 * writing any API error message into err. Each triple holds the user id, the display name and the
 * picture passed to Avatar.
 */
package com.mireto.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mireto.app.MzApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NewChatItem(
    private val items: List<Triple<String, String, String>>,
    private val coroutineScope: CoroutineScope,
    private val onOpen: (String) -> Unit,
    private val app: MzApp,
    private val err: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, or the list lookup throws.
        val triple = items[index]
        val uid = triple.first
        val name = triple.second
        val pic = triple.third
        // clickable comes before padding, so the vertical padding is part of the tappable area,
        // and each tap launches its own coroutine.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = { coroutineScope.launch { createChat(onOpen, app, uid, err) } }).padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(name, pic, 38.dp)
            Text(name, color = Mz.text)
        }
    }
}
