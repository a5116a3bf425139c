package com.mireto.app.call

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.app.MzApp
import kotlinx.coroutines.launch

// Lists chat members who are not yet in the call (and are not the current user),
// lets the user tick some of them and adds the ticked ones to the call.
@Composable
private fun AddToCallDialog(set: Set<String>, onClose: () -> Unit) {
    val app   = MzApp.app
    val ctx   = LocalContext.current
    val scope = rememberCoroutineScope()
    // When no user is signed in this is null, so nobody is dropped as self.
    val me    = app.session.user?.id
    // Built once when the dialog opens, with no keys, so later changes to chats or to set do not
    // refresh the list. Members of request chats are left out, and someone in several chats
    // appears once, in the case-insensitive name order.
    val people = remember {
        app.hub.chats.value
            .filter { !it.request }
            .flatMap { it.members }
            .filter { it.id != me && !set.contains(it.id) }
            .distinctBy { it.id }
            .sortedBy { it.name.lowercase() }
    }
    // Holds member ids, not positions, and starts empty each time the dialog is shown.
    var sel by remember { mutableStateOf<Set<String>>(emptySet()) }

    AlertDialog(
        onDismissRequest = onClose,
        title = {
            androidx.compose.material3.Text("Add someone to call")
        },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                for (member in people) {
                    Row(Modifier.fillMaxWidth().clickable {
                        sel = if (sel.contains(member.id))
                            sel - member.id
                        else
                            sel + member.id
                    }.padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                        com.mireto.app.ui.Avatar(member.name, member.avatar, 36.dp)
                        Spacer(Modifier.width(10.dp))
                        androidx.compose.material3.Text(member.name, Modifier.weight(1f))
                        androidx.compose.material3.Text(
                            if (member.id in sel) "☑" else "☐",
                            fontSize = 20.sp,
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // The button is disabled while sel is empty, so this never receives an empty
                    // list. The dialog closes only after add returns, and it stays open if add
                    // throws.
                    app.callController.add(ctx, sel.toList())
                    onClose()
                }
            }, enabled = sel.isNotEmpty()) { androidx.compose.material3.Text("Add") }
        },
        dismissButton = {
            TextButton(onClick = onClose) { androidx.compose.material3.Text("Cancel") }
        },
    )
}
