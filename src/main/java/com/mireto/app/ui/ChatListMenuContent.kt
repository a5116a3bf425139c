/*
 * Fills a dropdown menu column with two entries, one for starting a chat and one for starting a
 * group. Each entry writes to MutableState flags owned by the caller: it clears newMenu and sets
 * its own target flag, leaving what happens next to whoever reads those flags.
 */
package com.mireto.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GroupAdd
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * All three states come from the caller, and this function only writes them; it never reads them.
 */
@Composable
internal fun ColumnScope.ChatListMenuContent(
    newMenu: MutableState<Boolean>,
    newChat: MutableState<Boolean>,
    newGroup: MutableState<Boolean>
) {
    // One click changes two flags: newMenu goes false and newChat goes true.
    DropdownMenuItem(
                            text = { Text(T("new_chat")) },
                            onClick = { newMenu.value = false; newChat.value = true },
                            leadingIcon = {
                                Icon(
                                    Icons.Rounded.PersonAdd,
                                    null,
                                    tint = Mz.ink2,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                        )
                        // Follows the same pattern as the chat entry, but sets newGroup and leaves
                        // newChat untouched.
                        DropdownMenuItem(
                            text = { Text(T("new_group")) },
                            onClick = { newMenu.value = false; newGroup.value = true },
                            leadingIcon = {
                                Icon(
                                    Icons.Rounded.GroupAdd,
                                    null,
                                    tint = Mz.ink2,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                        )
}
