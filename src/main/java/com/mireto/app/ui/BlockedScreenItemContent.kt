/*
 * Renders one entry of a blocked-users lazy list from an (id, name, photo) triple and offers an
 * unblock button. On tap it posts an unblock request on the supplied coroutine scope. It then
 * writes the server's returned "blocked" array into the session user and calls blockedLoad with
 * the shared listState. An ApiError only produces a toast.
 */
package com.mireto.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.app.MzApp
import com.mireto.app.data.ApiError
import com.mireto.app.data.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One row of the blocked users list: avatar, name and an unblock button.
internal class BlockedScreenItemContent(
    private val items: List<Triple<String, String, String>>,
    private val coroutineScope: CoroutineScope,
    private val app: MzApp,
    private val ctx: Context,
    private val listState: MutableState<List<Triple<String, String, String>>>,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // The triple is read in the order id, name, photo; an index outside items throws.
        val (id, name, photo) = items[index]
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(name, photo, 40.dp)
            Spacer(Modifier.width(12.dp))
            Text(name, color = Mz.text, modifier = Modifier.weight(1f))
            TextButton(onClick = {
                coroutineScope.launch {
                    try {
                        // Sending "on" as false asks the endpoint to clear the block rather than
                        // set it.
                        val j = app.api.post("/api/users/$id/block", json("on" to false))
                        val me = app.session.user
                        // With no signed-in user the session update is skipped, but the toast and
                        // blockedLoad still run.
                        if (me != null) {
                            val arr = j.optJSONArray("blocked")
                            // A missing "blocked" array counts as length 0, giving an empty ids
                            // list; ["a","b"] gives ids [a, b].
                            val ids = (0 until (arr?.length() ?: 0)).map { arr!!.getString(it) }
                            // The typed list and the raw JSON both get the new array, so the two
                            // stay consistent.
                            app.session.updateUser(me.copy(blocked = ids, raw = me.raw.put("blocked", arr)))
                        }
                        toast(ctx, T("blk_undone"))
                        blockedLoad(app, listState)
                    } catch (e: ApiError) {
                        toast(ctx, I18n.err(e.code))
                    }
                }
            }) {
                Text(T("unblock"), color = Mz.accent, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            }
        }
    }
}
